/* Stand-in: a market's storage; usable once the player has paid to unlock it. */
package com.fs.starfarer.api.impl.campaign.submarkets;

public class StoragePlugin extends BaseSubmarketPlugin {
    private boolean playerPaidToUnlock;

    public void setPlayerPaidToUnlock(boolean paid) { playerPaidToUnlock = paid; }
    public boolean isPlayerPaidToUnlock() { return playerPaidToUnlock; }
}
