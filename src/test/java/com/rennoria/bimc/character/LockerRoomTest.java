/*
 * Checks the locker-room look: outfit cycling wraps past both ends, and skin, hat, callsign and
 * view mode survive a save into a new instance.
 */
package com.rennoria.bimc.character;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LockerRoomTest {

    @Test
    void choicesWrapBothWaysAndASavedLookComesBack() {
        CharacterAppearance look = new CharacterAppearance();
        look.setOutfit(0);
        // Stepping back from outfit 0 wraps to the last outfit, and stepping forward from there
        // returns to 0.
        look.cycle("outfit", -1);
        assertEquals(CharacterAppearance.OUTFITS.length - 1, look.outfit());
        look.cycle("outfit", 1);
        assertEquals(0, look.outfit());

        look.setSkin(3);
        look.setHat(2);
        look.setCallsign("Relay");
        look.setThirdPerson(false);
        look.save();
        // A fresh instance is expected to read back what save wrote.
        CharacterAppearance loaded = new CharacterAppearance();
        assertEquals(List.of(3, 2, "Relay", false),
                List.of(loaded.skin(), loaded.hat(), loaded.callsign(), loaded.thirdPerson()));

        // A blank callsign falls back to "Operative".
        loaded.setCallsign("   ");
        assertEquals("Operative", loaded.callsign());
    }
}
