/*
 * Test-mode generator item that, on its GIVE action, fills three shared class lists (firearms,
 * bullets and gun modules) and opens a window for picking one class, a level, a curse flag and,
 * for bullets, a stack size. The lists are filled once. The code first scans classpath
 * directories, then source folders under the working directory, and finally uses fixed class lists
 * for any list that is still empty. The window reads and writes this item's fields directly, so
 * the choices stay on the item and are saved by the bundle methods. The create button builds the
 * selected class by reflection, sets it up, and collects it or drops it at the hero.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.ChapuRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.DoubleDiceGun;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HenryRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HuntingRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.LightSMG;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.MiaowMiaowGun;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.MivesBeta;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Revolver;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.SniperRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.WeissRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.BasicBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.CatalystBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.ExplosiveBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.FelBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.GooBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.HighViscousBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.NightBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.ViscousBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Choke;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.LongBarrel;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Silencer;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.ErgonomicGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.HeavyGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.RibbonGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.magazines.ExtendedMag;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.AmmoPouch;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.BalancedStock;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.HeavyStock;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.Pad;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.AuxiliarySight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.MediumSight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.OpticalSight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.ChromaDice;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.LaserSight;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.CompositeTagSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Also implements CustomItemTexture, so the item's own icon is taken from the composite tag sheet
 * and its film rather than from the default item sprites.
 */
public class TestFirearm extends TestGenerator implements CustomItemTexture {
    {
        // Frame index within CompositeTagSpriteSheet.film, which itemFilm returns alongside the
        // texture path in itemTexture.
        image = CompositeTagSpriteSheet.DEFAULT_GUN;
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/compositetag.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return CompositeTagSpriteSheet.film;
    }

    /**
     * Level given to every generated item; the window's level bar keeps it within 0 to 12.
     */
    private int levelToGen;
    /**
     * Holds one of the three *_CAT codes and picks which list both the window and createItem use.
     */
    private int category;
    private boolean cursed;
    /**
     * Index into the list of the current category; a tab change resets it to 0, and
     * rebuildItemGrid clamps it to the list size.
     */
    private int selected;
    /**
     * Base bullet stack size, 1 to 10 from the quantity bar; multiplied by 10 when timesTen is
     * set, so 5 with timesTen gives a stack of 50.
     */
    private int bulletQuantity = 1;
    private boolean timesTen = false;
    /**
     * The category codes double as tab indices: clicking tab i sets category to i.
     */
    private static final int FIREARM_CAT = 0;
    private static final int BULLET_CAT = 1;
    private static final int ATTACHMENT_CAT = 2;

    /**
     * Static and shared by every instance, filled once by initLists; the order in which classes
     * are added decides which item each grid slot and each selected index stands for.
     */
    private static ArrayList<Class<? extends Firearm>> firearmList = new ArrayList<>();
    private static ArrayList<Class<? extends Bullet>> bulletList = new ArrayList<>();
    private static ArrayList<Class<? extends GunModule>> gunmoduleList = new ArrayList<>();

    /**
     * Returns true for the listed simple names; both module scans use it to leave those classes
     * out even when they are not abstract, since the scans only drop abstract classes themselves.
     */
    private static boolean isBaseModuleClass(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return name.equals("GunModule") || name.equals("Barrels") || name.equals("Grips")
                || name.equals("Magazines") || name.equals("Postfix")
                || name.equals("TacticalModules");
    }

    /**
     * Walks the folder recursively, appending each subdirectory name to the package name so that
     * the directory path mirrors the package. Each top-level class found is loaded with
     * Class.forName, and only concrete GunModule subtypes that are not base classes are added. Any
     * class that fails to load or initialize is skipped without a message.
     */
    private static void scanClassFiles(File folder, String packageName, ArrayList<Class<? extends GunModule>> list) {
        File[] files = folder.listFiles();
        // listFiles gives null for a path that is not a readable directory, which is treated as
        // empty.
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                scanClassFiles(file, packageName + "." + file.getName(), list);
            } else {
                String name = file.getName();
                if (name.endsWith(".class")) {
                    // Nested and anonymous classes compile to names such as Outer$Inner.class and
                    // are skipped, so only top-level classes are considered.
                    if (name.contains("$")) continue;
                    // Drops the six-character ".class" suffix, so "Silencer.class" in package
                    // ...gunmodule.barrels becomes ...gunmodule.barrels.Silencer.
                    String className = packageName + "." + name.substring(0, name.length() - 6);
                    try {
                        Class<?> clazz = Class.forName(className);
                        if (GunModule.class.isAssignableFrom(clazz)
                                && !java.lang.reflect.Modifier.isAbstract(clazz.getModifiers())
                                && !isBaseModuleClass(clazz)) {
                            // The unchecked cast is backed by the isAssignableFrom test just
                            // above.
                            list.add((Class<? extends GunModule>) clazz);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Source-tree twin of scanClassFiles: each .java file name is mapped to a class name, and the
     * compiled class is then loaded from the classpath. This works only if the class was compiled.
     * Unlike scanClassFiles, it skips classes already in the list, so it can add to a list that
     * the class-file scan partly filled.
     */
    private static void scanJavaFiles(File folder, String packageName, ArrayList<Class<? extends GunModule>> list) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                scanJavaFiles(file, packageName + "." + file.getName(), list);
            } else {
                String name = file.getName();
                if (name.endsWith(".java")) {
                    // Drops the five-character ".java" suffix, so "Choke.java" becomes "...Choke".
                    String className = packageName + "." + name.substring(0, name.length() - 5);
                    try {
                        Class<?> clazz = Class.forName(className);
                        if (GunModule.class.isAssignableFrom(clazz)
                                && !java.lang.reflect.Modifier.isAbstract(clazz.getModifiers())
                                && !isBaseModuleClass(clazz) && !list.contains(clazz)) {
                            list.add((Class<? extends GunModule>) clazz);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Runs three independent scans, each inside its own try, so a failure in one does not stop the
     * others. After the first call, the fixed fallbacks at the end leave every list non-empty, so
     * each later call returns at the first line.
     */
    private static void initLists() {
        if (!firearmList.isEmpty() && !bulletList.isEmpty() && !gunmoduleList.isEmpty()) return;

        try {
            String path = "com/obletra/shatteredpixeldungeon/items/weapon/firearm";
            java.net.URL resource;
            // getResources can yield several URLs for the same package path, one for each
            // classpath root that contains it, and every one is visited.
            Enumeration<URL> resources = Firearm.class.getClassLoader().getResources(path);
            while (resources.hasMoreElements()) {
                resource = resources.nextElement();
                // Only file: URLs can become a File; other resources, such as entries inside a
                // jar, are skipped and leave the list to the later fallbacks.
                if (!resource.getProtocol().equals("file")) {
                    continue;
                }
                // toURI decodes escaped characters such as spaces, which plain getPath would leave
                // in the file name.
                File folder = new File(resource.toURI());
                File[] files = folder.listFiles();
                if (files == null) {
                    continue;
                }
                // This pass does not recurse; the bullet and gunmodule subpackages appear as
                // directories here and fail the .class test below.
                for (File file : files) {
                    String name = file.getName();
                    if (!name.endsWith(".class")) {
                        continue;
                    }
                    if (name.contains("$")) {
                        continue;
                    }
                    String className = "com.obletra.shatteredpixeldungeon.items.weapon.firearm."
                            + name.substring(0, name.length() - 6);
                    try {
                        Class<?> clazz = Class.forName(className);
                        // Other classes that sit in the firearm package but are not concrete
                        // Firearm subtypes are left out.
                        if (Firearm.class.isAssignableFrom(clazz)
                                && !java.lang.reflect.Modifier.isAbstract(clazz.getModifiers())) {
                            firearmList.add((Class<? extends Firearm>) clazz);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }

        // Same single-level scan as the firearm pass, but for the bullet package, keeping only
        // concrete Bullet subtypes.
        try {
            String path = "com/obletra/shatteredpixeldungeon/items/weapon/firearm/bullet";
            java.net.URL resource;
            Enumeration<URL> resources = Bullet.class.getClassLoader().getResources(path);
            while (resources.hasMoreElements()) {
                resource = resources.nextElement();
                if (!resource.getProtocol().equals("file")) {
                    continue;
                }
                File folder = new File(resource.toURI());
                File[] files = folder.listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    String name = file.getName();
                    if (!name.endsWith(".class")) {
                        continue;
                    }
                    if (name.contains("$")) {
                        continue;
                    }
                    String className = "com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet."
                            + name.substring(0, name.length() - 6);
                    try {
                        Class<?> clazz = Class.forName(className);
                        if (Bullet.class.isAssignableFrom(clazz)
                                && !java.lang.reflect.Modifier.isAbstract(clazz.getModifiers())) {
                            bulletList.add((Class<? extends Bullet>) clazz);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }

        // Gun modules sit in several subpackages (barrels, grips, magazines and so on), so this
        // pass hands each root to the recursive scanClassFiles.
        try {
            String path = "com/obletra/shatteredpixeldungeon/items/weapon/firearm/gunmodule";
            java.net.URL resource;
            Enumeration<URL> resources = GunModule.class.getClassLoader().getResources(path);
            while (resources.hasMoreElements()) {
                resource = resources.nextElement();
                if (!resource.getProtocol().equals("file")) {
                    continue;
                }
                File folder = new File(resource.toURI());
                scanClassFiles(folder, "com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule",
                        gunmoduleList);
            }
        } catch (Exception e) {
        }

        // 如果类文件扫描失败，尝试读取源代码文件
        if (firearmList.isEmpty() || bulletList.isEmpty() || gunmoduleList.isEmpty()) {
            // The working directory anchors two source layouts: one with a core module folder and
            // one without. Every candidate that exists is scanned, and the contains checks keep
            // the second from adding duplicates.
            String userDir = System.getProperty("user.dir");
            if (userDir != null) {
                String[] sourcePaths = {
                    "/core/src/main/java/com/obletra/shatteredpixeldungeon/items/weapon/firearm/",
                    "/src/main/java/com/obletra/shatteredpixeldungeon/items/weapon/firearm/"
                };
                
                for (String srcPath : sourcePaths) {
                    File baseDir = new File(userDir + srcPath);
                    if (baseDir.exists() && baseDir.isDirectory()) {
                        // 扫描枪械源代码文件
                        File[] files = baseDir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                String name = file.getName();
                                // Source file names hold no '$' entries, so unlike the class-file
                                // scan this loop needs no nested-class check.
                                if (name.endsWith(".java")) {
                                    String className = "com.obletra.shatteredpixeldungeon.items.weapon.firearm."
                                            + name.substring(0, name.length() - 5);
                                    try {
                                        Class<?> clazz = Class.forName(className);
                                        // The contains check lets this pass add to classes that
                                        // the classpath scan already found without listing any of
                                        // them twice.
                                        if (Firearm.class.isAssignableFrom(clazz)
                                                && !java.lang.reflect.Modifier.isAbstract(clazz.getModifiers())
                                                && !firearmList.contains(clazz)) {
                                            firearmList.add((Class<? extends Firearm>) clazz);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                        // 扫描子包目录
                        File subDir = new File(baseDir, "bullet");
                        // The bullet source folder is read one level deep, matching the bullet
                        // classpath pass.
                        if (subDir.exists() && subDir.isDirectory()) {
                            File[] bFiles = subDir.listFiles();
                            if (bFiles != null) {
                                for (File file : bFiles) {
                                    String name = file.getName();
                                    if (name.endsWith(".java")) {
                                        String className = "com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet."
                                                + name.substring(0, name.length() - 5);
                                        try {
                                            Class<?> clazz = Class.forName(className);
                                            if (Bullet.class.isAssignableFrom(clazz)
                                                    && !java.lang.reflect.Modifier.isAbstract(clazz.getModifiers())
                                                    && !bulletList.contains(clazz)) {
                                                bulletList.add((Class<? extends Bullet>) clazz);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }
                        // The gunmodule source tree is walked recursively, mirroring the classpath
                        // pass for modules.
                        subDir = new File(baseDir, "gunmodule");
                        if (subDir.exists() && subDir.isDirectory()) {
                            scanJavaFiles(subDir,
                                    "com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule",
                                    gunmoduleList);
                        }
                    }
                }
            }
        }

        // 如果仍然失败，使用硬编码列表作为后备
        if (firearmList.isEmpty()) {
            // Each fixed list is used only when no scan filled that list, so a scan result, even a
            // partial one, is kept as found.
            firearmList.add(MiaowMiaowGun.class);
            firearmList.add(Revolver.class);
            firearmList.add(LightSMG.class);
            firearmList.add(HenryRifle.class);
            firearmList.add(HuntingRifle.class);
            firearmList.add(SniperRifle.class);
            firearmList.add(ChapuRifle.class);
            firearmList.add(WeissRifle.class);
            firearmList.add(MivesBeta.class);
            firearmList.add(DoubleDiceGun.class);
        }
        if (bulletList.isEmpty()) {
            bulletList.add(BasicBullet.class);
            bulletList.add(CatalystBullet.class);
            bulletList.add(ExplosiveBullet.class);
            bulletList.add(NightBullet.class);
            bulletList.add(GooBullet.class);
            bulletList.add(FelBullet.class);
            bulletList.add(ViscousBullet.class);
            bulletList.add(HighViscousBullet.class);
        }
        if (gunmoduleList.isEmpty()) {
            gunmoduleList.add(LongBarrel.class);
            gunmoduleList.add(Silencer.class);
            gunmoduleList.add(Choke.class);
            gunmoduleList.add(ErgonomicGrip.class);
            gunmoduleList.add(HeavyGrip.class);
            gunmoduleList.add(RibbonGrip.class);
            gunmoduleList.add(ExtendedMag.class);
            gunmoduleList.add(Pad.class);
            gunmoduleList.add(AmmoPouch.class);
            gunmoduleList.add(BalancedStock.class);
            gunmoduleList.add(HeavyStock.class);
            gunmoduleList.add(MediumSight.class);
            gunmoduleList.add(AuxiliarySight.class);
            gunmoduleList.add(OpticalSight.class);
            gunmoduleList.add(LaserSight.class);
            gunmoduleList.add(ChromaDice.class);
        }
    }

    /**
     * Looked up by name, with '$' marking the nested class; the two message helpers below return
     * the bare key when a lookup leaves its field null.
     */
    private static Class<?> testRingClass = Reflection.forName("com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestRing");
    private static Class<?> testRingSettingsClass = Reflection.forName("com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestRing$SettingsWindow");

    /**
     * Borrows message keys such as curse and create_button from the TestRing settings window.
     */
    private static String getSettingsMsg(String key, Object... args) {
        if (testRingSettingsClass != null) {
            return Messages.get(testRingSettingsClass, key, args);
        }
        return key;
    }

    /**
     * Borrows message keys such as collect_success and selected from TestRing.
     */
    private static String getGeneratorMsg(String key, Object... args) {
        if (testRingClass != null) {
            return Messages.get(testRingClass, key, args);
        }
        return key;
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        return super.actions(hero);
    }

    /**
     * curUser and curItem are set after the base execute, and curUser is the hero that createItem
     * later drops items at. initLists runs before the window opens, so the window's grid has lists
     * to size itself from.
     */
    @Override
    public void execute(Hero hero, String action) {
        super.execute(hero, action);
        curUser = hero;
        curItem = this;
        if (action.equals("GIVE")) {
            initLists();
            GameScene.show(new SettingsWindow());
        }
    }

    /**
     * Returns without effect when selected is outside the current list, and does nothing when
     * reflection returns no instance. Each branch sets the curse, level and identification, then
     * tries collect; if collect reports false, the item is dropped at curUser instead. The window
     * stays open, so each further click makes another item with the same settings.
     */
    private void createItem() {
        boolean collect = false;
        if (category == FIREARM_CAT) {
            if (selected < 0 || selected >= firearmList.size()) return;
            Firearm f = Reflection.newInstance(firearmList.get(selected));
            if (f != null) {
                f.cursed = cursed;
                f.level(levelToGen);
                f.identify();
                collect = f.collect();
                if (collect) {
                    GLog.i(getGeneratorMsg("collect_success", f.name()));
                } else {
                    f.doDrop(curUser);
                }
            }

        } else if (category == BULLET_CAT) {
            if (selected < 0 || selected >= bulletList.size()) return;
            Bullet b = Reflection.newInstance(bulletList.get(selected));
            if (b != null) {
                b.cursed = cursed;
                b.level(levelToGen);
                // The stack size is set before collect, so the whole stack goes in at once:
                // quantity 3 gives 3 bullets, or 30 with timesTen.
                b.quantity(bulletQuantity * (timesTen ? 10 : 1));
                b.identify();
                collect = b.collect();
                if (collect) {
                    GLog.i(getGeneratorMsg("collect_success", b.name()));
                } else {
                    b.doDrop(curUser);
                }
            }
        } else if (category == ATTACHMENT_CAT) {
            if (selected < 0 || selected >= gunmoduleList.size()) return;
            GunModule gm = Reflection.newInstance(gunmoduleList.get(selected));
            if (gm != null) {
                gm.cursed = cursed;
                gm.level(levelToGen);
                gm.identify();
                collect = gm.collect();
                if (collect) {
                    GLog.i(getGeneratorMsg("collect_success", gm.name()));
                } else {
                    gm.doDrop(curUser);
                }
            }
        }

    }

    /**
     * These keys name the stored settings; renaming any of them means earlier saved values are no
     * longer found on restore.
     */
    private static final String SELECTED = "selected";
    private static final String IS_CURSED = "is_cursed";
    private static final String LEVEL_TO_GEN = "level_to_gen";
    private static final String CATEGORY = "category";
    private static final String BULLET_QUANTITY = "bullet_quantity";
    private static final String TIMES_TEN = "times_ten";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(SELECTED, selected);
        bundle.put(IS_CURSED, cursed);
        bundle.put(LEVEL_TO_GEN, levelToGen);
        bundle.put(CATEGORY, category);
        bundle.put(BULLET_QUANTITY, bulletQuantity);
        bundle.put(TIMES_TEN, timesTen);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // selected is not clamped here; when the window opens, rebuildItemGrid clamps it, and
        // createItem checks bounds before using it.
        selected = bundle.getInt(SELECTED);
        cursed = bundle.getBoolean(IS_CURSED);
        levelToGen = bundle.getInt(LEVEL_TO_GEN);
        category = bundle.getInt(CATEGORY);
        bulletQuantity = bundle.getInt(BULLET_QUANTITY);
        // A stored value of 0 or below becomes 1, the quantity bar's lower bound, so a bullet
        // stack is never created empty.
        if (bulletQuantity <= 0) bulletQuantity = 1;
        timesTen = bundle.getBoolean(TIMES_TEN);
    }

    /**
     * Any code other than the three categories gives 0, which hides every slot in rebuildItemGrid
     * and lays out an empty grid.
     */
    private int total(int category) {
        if (category == FIREARM_CAT) return firearmList.size();
        if (category == BULLET_CAT) return bulletList.size();
        if (category == ATTACHMENT_CAT) return gunmoduleList.size();
        return 0;
    }

    /**
     * A non-static inner class, so every control writes straight into the enclosing item's fields,
     * and settings survive closing and reopening the window.
     */
    private class SettingsWindow extends Window {
        /**
         * Pixel size of one square item slot; GAP is the spacing between slots and between stacked
         * rows of controls.
         */
        private static final int BTN_SIZE = 20;
        private static final int GAP = 2;
        private final int winW;

        /**
         * Indexed by category code, so catTabs[category] is the highlighted tab.
         */
        private TestUi.PillBtn[] catTabs = new TestUi.PillBtn[3];
        private TestUi.StepLevelBar levelBar;
        private TestUi.StepLevelBar qtyBar;
        private TestUi.ToggleBox c_times_ten;
        private RedButton b_hub;
        private TestUi.ToggleBox c_curse;
        private RenderedTextBlock t_selected;
        private RedButton b_create;
        /**
         * One slot is made for each entry of the longest list; switching tabs hides the extra
         * slots instead of creating new ones.
         */
        private ArrayList<TestUi.SlotBtn> iconButtonsList = new ArrayList<>();

        /**
         * All controls are created before the final three calls, because updateText ends in
         * layout, which places every field. initLists is called again here so the window also
         * works when built without going through execute.
         */
        public SettingsWindow() {
            super();
            winW = TestUi.subWidth();
            initLists();

            for (int i = 0; i < 3; i++) {
                final int cat = i;
                // Tab labels come from the keys tab_0, tab_1 and tab_2 under TestFirearm.
                TestUi.PillBtn tb = new TestUi.PillBtn(Messages.get(TestFirearm.class, "tab_" + i), 6) {
                    @Override
                    protected void onClick() {
                        // Clicking the tab that is already active does nothing; a real switch
                        // resets the selection to the first entry, then refreshes highlight, icons
                        // and text in that order.
                        if (category != cat) {
                            category = cat;
                            selected = 0;
                            refreshTabs();
                            rebuildItemGrid();
                            updateText();
                        }
                    }
                };
                catTabs[i] = tb;
                add(tb);
            }

            // With lists of 10 firearms, 8 bullets and 16 modules, 16 slot buttons are built.
            int cap = Math.max(firearmList.size(), Math.max(bulletList.size(), gunmoduleList.size()));
            for (int i = 0; i < cap; i++) {
                final int j = i;
                TestUi.SlotBtn btn = new TestUi.SlotBtn() {
                    @Override
                    protected void onClick() {
                        int count = total(category);
                        // Clicks on slots past the current list's length are ignored; for any
                        // accepted click, min(j, count - 1) equals j.
                        if (j >= count) return;
                        selected = Math.min(j, count - 1);
                        // Only the highlight is refreshed on a slot click; icons stay as
                        // rebuildItemGrid made them.
                        refreshIconHighlight();
                        updateText();
                        super.onClick();
                    }
                };
                add(btn);
                iconButtonsList.add(btn);
            }

            t_selected = PixelScene.renderTextBlock("", 6);
            t_selected.maxWidth(winW);
            t_selected.hardlight(TITLE_COLOR);
            add(t_selected);

            // Level bar covering 0 to 12 with preset steps 0, 3, 6 and 10; its callback stores
            // each change in levelToGen.
            levelBar = new TestUi.StepLevelBar(levelToGen, 0, 12, new int[] { 0, 3, 6, 10 }, val -> levelToGen = val);
            add(levelBar);

            // Quantity bar covering 1 to 10 with presets 1, 3, 5 and 10; layout shows it only on
            // the bullet tab.
            qtyBar = new TestUi.StepLevelBar(
                    Messages.get(TestFirearm.class, "qty_label"),
                    Messages.get(TestFirearm.class, "qty_bullet_title"),
                    bulletQuantity, 1, 10,
                    new int[] { 1, 3, 5, 10 }, val -> bulletQuantity = val);
            add(qtyBar);

            c_times_ten = new TestUi.ToggleBox(Messages.get(TestFirearm.this, "times_ten"), 6) {
                @Override
                protected void onClick() {
                    super.onClick();
                    // timesTen takes whatever checked() reports once super.onClick has run.
                    timesTen = checked();
                }
            };
            // Starts from the stored flag, so a reopened window shows the earlier choice.
            c_times_ten.checked(timesTen);
            add(c_times_ten);

            b_hub = TestUi.returnHubButton(this);
            add(b_hub);

            c_curse = new TestUi.ToggleBox(getSettingsMsg("curse"), 6) {
                @Override
                protected void onClick() {
                    super.onClick();
                    // Same pattern as the times-ten box: cursed takes checked() after
                    // super.onClick.
                    cursed = checked();
                }
            };
            c_curse.checked(cursed);
            add(c_curse);

            // Calls createItem on each click and leaves the window open.
            b_create = new RedButton(getSettingsMsg("create_button"), 6) {
                @Override
                protected void onClick() {
                    createItem();
                }
            };
            add(b_create);

            refreshTabs();
            rebuildItemGrid();
            updateText();
        }

        private void refreshTabs() {
            for (int i = 0; i < 3; i++) catTabs[i].setSelected(category == i);
        }

        /**
         * First clamps selected to the current list: a restored selected of 12 with 8 bullets
         * becomes 7, and an empty list gives 0. Each visible slot then gets a fresh throwaway
         * instance, used only for its image index. The icon sheet is chosen from that instance's
         * type.
         */
        private void rebuildItemGrid() {
            int length = total(category);
            if (length > 0) selected = Math.max(0, Math.min(selected, length - 1));
            else selected = 0;
            for (int i = 0; i < iconButtonsList.size(); i++) {
                TestUi.SlotBtn btn = iconButtonsList.get(i);
                if (i < length) {
                    btn.active = true; btn.visible = true;
                    Item temp = null;
                    if (category == FIREARM_CAT) temp = Reflection.newInstance(firearmList.get(i));
                    else if (category == BULLET_CAT) temp = Reflection.newInstance(bulletList.get(i));
                    else temp = Reflection.newInstance(gunmoduleList.get(i));
                    if (temp != null) {
                        Image old = btn.icon();
                        Image im;
                        // Firearms flagged isFirearm32 use the Firearm_32 sheet and its film,
                        // drawn at half scale.
                        if (temp instanceof Firearm && ((Firearm)temp).isFirearm32) {
                            im = new Image("fpd/png/Firearm_32.png");
                            im.frame(Firearms32.film.get(temp.image()));
                            im.scale.set(0.5f);
                        } else if (temp instanceof Firearm || temp instanceof Bullet || temp instanceof GunModule) {
                            im = new Image("fpd/png/itemsfire.png");
                            im.frame(Firearms.film.get(temp.image()));
                            im.scale.set(1f);
                        } else {
                            im = new Image("sprites/items.png");
                            im.frame(ItemSpriteSheet.film.get(temp.image()));
                            im.scale.set(1f);
                        }
                        btn.icon(im);
                        // The replaced icon is destroyed only after the new one is set on the
                        // button.
                        if (old != null) old.destroy();
                    }
                    // Slots past the list length are made inactive and invisible, so they neither
                    // draw nor take clicks.
                    btn.setSelected(i == selected);
                } else { btn.active = false; btn.visible = false; }
            }
        }

        /**
         * Moves the highlight without making new instances or icons, which is all a slot click
         * needs.
         */
        private void refreshIconHighlight() {
            int length = total(category);
            for (int i = 0; i < length && i < iconButtonsList.size(); i++)
                iconButtonsList.get(i).setSelected(i == selected);
        }

        /**
         * Returns early while any of these fields is still null. Otherwise it places tabs, item
         * grid, selection text, level bar, the bullet-only controls and the bottom button row from
         * top to bottom, then sizes the window to fit.
         */
        private void layout() {
            if (t_selected == null || levelBar == null || b_create == null) return;
            // Three tabs share the width minus two 2-pixel gaps; the last tab takes whatever width
            // is left, absorbing rounding.
            float tabW = (winW - 4) / 3f;
            for (int i = 0; i < 3; i++)
                catTabs[i].setRect(i * (tabW + 2), 2, i == 2 ? winW - i * (tabW + 2) : tabW, 13);
            float y = catTabs[0].bottom() + 2;
            int length = total(category);
            // At least 4 slots per row; a width of 120 would give 120 / 22 = 5 per row.
            int perRow = Math.max(4, winW / (BTN_SIZE + GAP));
            // Ceiling division: 16 items at 5 per row give (15 / 5) + 1 = 4 rows, and an empty
            // list gives 0 rows.
            int t_row = length > 0 ? (length - 1) / perRow + 1 : 0;
            for (int i = 0; i < length && i < iconButtonsList.size(); i++) {
                TestUi.SlotBtn btn = iconButtonsList.get(i);
                int row = i / perRow, col = i % perRow;
                // Each row is centred on its own item count: with 16 items at 5 per row, the last
                // row holds 16 - 15 = 1 item, so at width 120 it starts at (120 - 20) / 2 = 50.
                int rowItemCount = (row + 1 < t_row) ? perRow : length - row * perRow;
                float left = (winW - (rowItemCount * BTN_SIZE + (rowItemCount - 1) * GAP)) / 2f;
                btn.setRect(left + col * (BTN_SIZE + GAP), y + row * (BTN_SIZE + GAP), BTN_SIZE, BTN_SIZE);
            }
            // Advances past the grid, which is t_row slot heights plus the gaps between rows plus
            // a 2-pixel margin.
            y += t_row * BTN_SIZE + Math.max(0, t_row - 1) * GAP + 2;
            t_selected.setPos(0, y);
            y = t_selected.bottom() + 2;
            levelBar.setRect(0, y, winW, 14); y = levelBar.bottom() + 2;
            boolean isBullet = category == BULLET_CAT;
            // The quantity bar and times-ten box are shown, and given room, only on the bullet
            // tab, so the window is shorter on the other tabs.
            qtyBar.active = qtyBar.visible = isBullet;
            c_times_ten.active = c_times_ten.visible = isBullet;
            if (isBullet) {
                // The bar is reset to bulletQuantity before placement, so it shows the stored
                // value.
                qtyBar.setLevel(bulletQuantity, false);
                qtyBar.setRect(0, y, winW, 14); y = qtyBar.bottom() + 2;
                c_times_ten.setRect(0, y, winW / 2f - 1, 14); y = c_times_ten.bottom() + 2;
            }
            // The bottom row is split into three columns with 2-pixel gaps; the create button
            // takes the remaining width.
            float btnW = (winW - 4) / 3f;
            b_hub.setRect(0, y, btnW, 16);
            c_curse.setRect(btnW + 2, y, btnW, 16);
            b_create.setRect((btnW + 2) * 2, y, winW - (btnW + 2) * 2, 16);
            // The window height is set to the bottom of the last row plus a 2-pixel margin.
            resize(winW, (int) (b_create.bottom() + 2));
        }

        /**
         * Shows the selected entry's name by building a throwaway instance of it. An empty list or
         * an out-of-range index blanks the text instead. Every path ends in layout, which makes
         * this the one call that re-lays out the window after any change.
         */
        private void updateText() {
            if (category == FIREARM_CAT) {
                if (firearmList.isEmpty() || selected < 0 || selected >= firearmList.size()) { t_selected.text(""); layout(); return; }
                Item temp = Reflection.newInstance(firearmList.get(selected));
                t_selected.text(getGeneratorMsg("selected", temp != null ? temp.name() : ""));
            } else if (category == BULLET_CAT) {
                if (bulletList.isEmpty() || selected < 0 || selected >= bulletList.size()) { t_selected.text(""); layout(); return; }
                Item temp = Reflection.newInstance(bulletList.get(selected));
                t_selected.text(getGeneratorMsg("selected", temp != null ? temp.name() : ""));
            } else if (category == ATTACHMENT_CAT) {
                if (gunmoduleList.isEmpty() || selected < 0 || selected >= gunmoduleList.size()) { t_selected.text(""); layout(); return; }
                Item temp = Reflection.newInstance(gunmoduleList.get(selected));
                t_selected.text(getGeneratorMsg("selected", temp != null ? temp.name() : ""));
            }
            layout();
        }
    }
}
