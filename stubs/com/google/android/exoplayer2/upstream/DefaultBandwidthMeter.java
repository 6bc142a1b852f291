// Stand-in (stubs/) for ExoPlayer 2.6's DefaultBandwidthMeter: measures nothing; not the real library.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
