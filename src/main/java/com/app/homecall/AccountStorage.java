/*
 * Holds one account's pjsua2 AccountConfig and its BuddyConfig list, and moves both to and from a
 * pjsua2 ContainerNode. save writes an "Account" container holding the account fields and then a
 * "buddies" array. load reads the same layout back, so the two must keep the same names and order.
 */
package com.app.homecall;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.ContainerNode;

/**
 * Contains the account configuration and is the entity stored into
 * persistent storage for the given account
 */
class AccountStorage {
    public AccountStorage() {
        accountConfig = new AccountConfig();
    }

    public void load(ContainerNode node) {

        // Any exception, such as a missing "Account" container, ends the load silently. Fields
        // read before the failure keep their new values.
        try {
            ContainerNode accNode = node.readContainer("Account");

            accountConfig.readObject(accNode);

            ContainerNode buddies = accNode.readArray("buddies");
            // Cleared first so a repeated load replaces the list instead of appending duplicates.
            buddyConfigs.clear();
            while (buddies.hasUnread()) {
                BuddyConfig bud = new BuddyConfig();
                bud.readObject(buddies);
                buddyConfigs.add(bud);
            }

        } catch (Exception e) {
        }
    }

    public void save(ContainerNode node) {
        try {

            ContainerNode accNode = node.writeNewContainer("Account");
            accountConfig.writeObject(accNode);

            ContainerNode buddies = accNode.writeNewArray("buddies");
            for (int i = 0; i < buddyConfigs.size(); i++) {
                BuddyConfig bud = buddyConfigs.get(i);
                bud.writeObject(buddies);
            }
        } catch (Exception e) {
        }
    }

    public AccountConfig accountConfig;
    public ArrayList<BuddyConfig> buddyConfigs = new ArrayList<BuddyConfig>();
}
