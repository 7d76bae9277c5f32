package com.elvalio.itelmobiledialer.video.encoding;

/**
 * One H.264 network abstraction layer unit, as NalUnitBuffer keeps them in sequence order.
 */
public class NalUnit {
}
