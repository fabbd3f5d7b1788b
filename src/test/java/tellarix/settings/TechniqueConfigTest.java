/*
 * Checks TechniqueConfig's JSON reading and writing directly, with no server. It covers how the
 * defaults stamp decides whether some keys are read, how old keys and values are renamed, and
 * which techniques a read always pins to fixed values whatever the JSON holds.
 */
package tellarix.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class TechniqueConfigTest {
    @Test
    void versionedKeysAreReadOnlyWithACurrentStamp() {
        JsonObject old = new JsonObject();
        old.addProperty("defaults", 1);
        old.addProperty("maceSwap", false);
        old.addProperty("spearDoublePop", false);
        old.addProperty("breachSwap", true);
        TechniqueConfig c = new TechniqueConfig();
        c.readFrom(old);
        // With defaults at 1, the stored false for maceSwap and spearDoublePop is ignored and they
        // stay on; breachSwap is read either way.
        assertTrue(c.maceSwap);
        assertTrue(c.spearDoublePop);
        assertTrue(c.breachSwap);
        old.addProperty("defaults", 2);
        // The same object is read again, and at stamp 2 the stored false values now take effect.
        c.readFrom(old);
        assertFalse(c.maceSwap);
        assertFalse(c.spearDoublePop);
    }

    @Test
    void oldKeysAreMigrated() {
        JsonObject j = new JsonObject();
        // WINDCHARGE is an older variant name that reads as HIGHER, and doublePot is an older key
        // for doublePop.
        j.addProperty("pearlCatchVariant", "WINDCHARGE");
        j.addProperty("doublePot", false);
        TechniqueConfig c = new TechniqueConfig();
        c.readFrom(j);
        assertEquals(TechniqueConfig.PearlCatchVariant.HIGHER, c.pearlCatchVariant);
        assertFalse(c.doublePop);
        j.addProperty("doublePop", true);
        // Once both keys are present, doublePop wins over doublePot.
        c.readFrom(j);
        assertTrue(c.doublePop);
    }

    @Test
    void readPinsTheFixedTechniques() {
        TechniqueConfig c = new TechniqueConfig();
        c.swordWbSwap = true;
        c.rocketMaceVariant = TechniqueConfig.RocketMaceVariant.V1_CLIMB_DROP;
        c.stunSlam = false;
        JsonObject j = new JsonObject();
        c.writeTo(j);
        j.addProperty("wcSelfReset", true);
        TechniqueConfig back = new TechniqueConfig();
        // Whatever was written or added to the JSON, the read resets swordWbSwap, wcSelfReset and
        // elytraStunSlam to off and rocketMaceVariant to V4_WINDBURST_LOOP.
        back.readFrom(j);
        assertFalse(back.swordWbSwap);
        assertFalse(back.wcSelfReset);
        assertFalse(back.elytraStunSlam);
        assertEquals(TechniqueConfig.RocketMaceVariant.V4_WINDBURST_LOOP, back.rocketMaceVariant);
    }
}
