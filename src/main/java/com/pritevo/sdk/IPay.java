/*
 * Implemented by a channel, which receives the order id plus extra key-value strings.
 */
package com.pritevo.sdk;

import java.util.Dictionary;

/**
 * Starts the channel's payment once the game server has made the order.
 */
public interface IPay {
    void StartPay(String chyoOrder, Dictionary<String, String> extra);
}
