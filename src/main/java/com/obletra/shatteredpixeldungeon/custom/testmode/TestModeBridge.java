/*
 * Null-tolerant static checks and setup routines for test-mode content. The checks report whether
 * a character has the immortal shield buff, whether the hero carries a TestBag, and whether an
 * item is the TestHub, which is opened only while the hero is ready. initHeroTestBag creates the
 * bag and fills it with five identified tools. ensureTestBagItems restores any of those tools the
 * hero no longer has, and only into a bag that already exists. Both setup routines do nothing
 * unless the test-items setting is on.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;

public final class TestModeBridge {
    /**
     * The private constructor keeps the class from being instantiated, since all of its members
     * are static.
     */
    private TestModeBridge() {
    }

    public static boolean hasImmortalShield(Char ch) {
        return ch != null && ch.buff(ImmortalShieldAffecter.ImmortalShield.class) != null;
    }

    public static boolean hasTestBag(Hero hero) {
        return hero != null && hero.belongings != null && hero.belongings.getItem(TestBag.class) != null;
    }

    public static boolean isTestHub(Item item) {
        return item instanceof TestHub;
    }

    public static boolean tryOpenTestHub(Item item, Hero hero) {
        // Returns false without opening anything when the item is not the hub, the hero is null,
        // or the hero is not ready.
        if (item instanceof TestHub && hero != null && hero.ready) {
            ((TestHub) item).openHub(hero);
            return true;
        }
        return false;
    }

    /**
     * 创建测试背包并将各测试工具鉴定后放入其中。
     */
    public static void initHeroTestBag(Hero hero) {
        if (hero == null || hero.belongings == null || !SPDSettings.testItemsEnabled()) {
            return;
        }

        TestBag testBag = new TestBag();
        // The bag is collected into the hero's own inventory first, and the tools are then
        // collected into the bag.
        testBag.identify().collect();

        new EquipmentOmniGenerator().identify().collect(testBag);
        new SupplyOmniGenerator().identify().collect(testBag);
        new SandboxOmniController().identify().collect(testBag);
        new DebugOmniTerminal().identify().collect(testBag);
        new EncryptedFlowerItem().identify().collect(testBag);
    }

    public static void ensureTestBagItems(Hero hero) {
        if (hero == null || hero.belongings == null || !SPDSettings.testItemsEnabled()) {
            return;
        }

        TestBag testBag = hero.belongings.getItem(TestBag.class);
        // Nothing is restored when the bag is missing; only initHeroTestBag creates it.
        if (testBag == null) return;

        // Each tool is looked up across all of the hero's belongings. A tool held anywhere, not
        // only in the bag, is therefore not duplicated, and only missing ones are added to the
        // bag.
        if (hero.belongings.getItem(EquipmentOmniGenerator.class) == null) {
            new EquipmentOmniGenerator().identify().collect(testBag);
        }
        if (hero.belongings.getItem(SupplyOmniGenerator.class) == null) {
            new SupplyOmniGenerator().identify().collect(testBag);
        }
        if (hero.belongings.getItem(SandboxOmniController.class) == null) {
            new SandboxOmniController().identify().collect(testBag);
        }
        if (hero.belongings.getItem(DebugOmniTerminal.class) == null) {
            new DebugOmniTerminal().identify().collect(testBag);
        }
        if (hero.belongings.getItem(EncryptedFlowerItem.class) == null) {
            new EncryptedFlowerItem().identify().collect(testBag);
        }
    }
}
