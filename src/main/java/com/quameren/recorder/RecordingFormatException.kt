package com.quameren.recorder

/** A recording on disk is present but cannot be read. */
public class RecordingFormatException(message: String) : Exception(message)
