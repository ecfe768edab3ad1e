/*
 * Checks three rules of a single User without a running server: when another user counts as
 * blocked, what presence another user sees, and who may see the user under each privacy level.
 * Each test starts from ana online with beto as her only contact.
 */
package cl.pelnorex.imserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.pelnorex.imserver.model.PrivacyLevel;
import cl.pelnorex.imserver.model.User;
import cl.pelnorex.imserver.model.UserState;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Bloqueos, presencia vista por otro y privacidad de un usuario. */
class UserRulesTest {

    private User ana;

    @BeforeEach
    void ana() {
        ana = new User(new ServerApp());
        ana.setUserName("ana");
        ana.setPresence(UserState.ONLINE);
        ana.getGroups().getOrCreateGroup("Amigos").addContact("beto");
    }

    @Test
    void blockingIsDirectOrByContactsOnlyButNeverOfSelf() {
        // Blocking oneself is ignored: ana never counts as blocked by herself.
        ana.addBlocked("ana");
        assertFalse(ana.isBlocked("ana"));
        assertFalse(ana.isBlocked("carla"));
        // Contacts-only mode blocks everyone outside her groups, carla here, while beto, a
        // contact, stays unblocked until blocked directly.
        ana.setContactsOnly(true);
        assertTrue(ana.isBlocked("carla"));
        assertFalse(ana.isBlocked("beto"));
        assertFalse(ana.isBlocked("ana"));
        ana.addBlocked("beto");
        assertTrue(ana.isBlocked("beto"));
        ana.removeBlocked("beto");
        assertFalse(ana.isBlocked("beto"));
    }

    @Test
    void blockedUsersSeeTheUserOffline() {
        assertEquals(UserState.ONLINE, ana.presenceFor("beto"));
        ana.addBlocked("beto");
        // A blocked user sees ana offline although she is online; she still sees her own real
        // presence.
        assertEquals(UserState.OFFLINE, ana.presenceFor("beto"));
        assertEquals(UserState.ONLINE, ana.presenceFor("ana"));
    }

    @Test
    void privacyDecidesWhoSeesTheUser() {
        assertTrue(ana.canSee("ana"));
        // Under the default privacy only ana herself may see her data, not even her contact beto.
        assertFalse(ana.canSee("beto"));
        ana.setPrivacy(PrivacyLevel.CONTACTS);
        assertTrue(ana.canSee("beto"));
        assertFalse(ana.canSee("carla"));
        ana.setPrivacy(PrivacyLevel.ALL);
        assertTrue(ana.canSee("carla"));
        // Blocking overrides the ALL level, so carla loses sight again.
        ana.addBlocked("carla");
        assertFalse(ana.canSee("carla"));
    }
}
