package com.pritezo.fitcloud.sdk.v2.model.settings.dial

/**
 * One component of a dial (FcDialSpace.components). The device's component layout is not read by
 * the SDK yet (components are set as raw bytes, setDialComponent), so it carries no fields.
 */
class FcDialComponent
