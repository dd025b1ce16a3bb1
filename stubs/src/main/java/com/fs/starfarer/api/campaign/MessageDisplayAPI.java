/* Stand-in: the message list on the campaign screen. */
package com.fs.starfarer.api.campaign;

public interface MessageDisplayAPI {
    void removeMessage(String text);
}
