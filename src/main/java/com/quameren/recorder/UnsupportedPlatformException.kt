package com.quameren.recorder

/** Thrown when recording is requested on an operating system other than macOS or Windows. */
class UnsupportedPlatformException(val os: String) :
    Exception("Recording works on macOS and Windows; this is $os")
