/*
 * Callback pair reporting whether a VK login succeeded or failed.
 */
package com.obtavo.myata.util.vk;

public interface VkLoginListener {
    void success();
    void error();
}
