package com.elvotro.cswiper4;

/**
 * State of the audio swiper.
 */
public enum CSwiperControllerState {
    STATE_IDLE, STATE_RECORDING, STATE_DECODING, STATE_WAITING_FOR_DEVICE
}
