/* Stand-in: lets an option open a dialog (the console shows none). */
package com.fs.starfarer.api.campaign.listeners;

public interface DialogCreatorUI {
}
