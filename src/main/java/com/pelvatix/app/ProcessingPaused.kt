/*
 * A CancellationException subtype, so cancellation handlers also catch pauses.
 */
package com.pelvatix.app

import java.util.concurrent.CancellationException

internal class ProcessingPaused : CancellationException()
