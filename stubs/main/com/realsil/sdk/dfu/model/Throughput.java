// Stand-in for Realtek's DFU library (not served by any registry): the transfer speed handed
// with each process state; this SDK only passes it through.
package com.realsil.sdk.dfu.model;

public class Throughput {
}
