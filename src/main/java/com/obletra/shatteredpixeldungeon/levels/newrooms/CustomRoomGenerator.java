package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.OrchardRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A static registry of extra special rooms. runRooms keeps a rotating order for the run;
 * floorRooms is the per-floor copy that rooms are taken from.
 */
public class CustomRoomGenerator {

    public static final ArrayList<Class<? extends SpecialRoom>> DEFAULT_CUSTOM_ROOMS =
        new ArrayList<>(Arrays.asList(
            OrchardRoom.class,
            BunkerRoom.class,
            StatueTrinketRoom.class,
            ShelfLineRoom.class
        ));

    // Per-run custom room queue (a used room is rotated to the end)
    public static ArrayList<Class<? extends SpecialRoom>> runRooms = new ArrayList<>();

    // Per-floor custom room queue (copy of runRooms; a room is removed only after it is actually used on this floor)
    public static ArrayList<Class<? extends SpecialRoom>> floorRooms = new ArrayList<>();

    /**
     * Checked once per floor by shouldSpawnOnFloor.
     */
    public static float spawnChance = 0.5f; // 50% custom room might appear

    private static final String BUNDLE_KEY = "custom_special_rooms_queue";

    public static void initForRun(){
        runRooms = new ArrayList<>(DEFAULT_CUSTOM_ROOMS);
        // Shuffled so each run starts with a different order.
        Random.shuffle(runRooms);
    }

    public static void initForFloor(){
        if (runRooms == null || runRooms.isEmpty()) initForRun();
        // A fresh copy: removing rooms for this floor leaves runRooms unchanged.
        floorRooms = new ArrayList<>(runRooms);
    }

    public static boolean shouldSpawnOnFloor(int depth){
        // Boss floors never get a custom room.
        if (Dungeon.bossLevel(depth)) return false;
        return Random.Float() < spawnChance;
    }

    // Roll a custom room for the current floor. Returns null if none available.
    public static SpecialRoom createRoom(){
        // Once every room has been used on this floor the copy is refilled, so repeats become
        // possible.
        if (floorRooms == null || floorRooms.isEmpty()) initForFloor();
        if (floorRooms == null || floorRooms.isEmpty()) return null;

        int index = 0;
        if(floorRooms.size()>=2){
            // With two or more rooms left, the front of the queue is weighted 7:3 over the second.
            index = Random.chances(new float[]{7,3}); //70% first, 30% second
            while(index >= floorRooms.size()) index--;
        }
        Class<? extends SpecialRoom> chosenClass = floorRooms.get(index);

        // Mark this room as used for this floor
        useRoom(chosenClass);

        return Reflection.newInstance(chosenClass);
    }

    private static void useRoom(Class<? extends SpecialRoom> roomClass) {
        // Remove by reference (not index)
        if (floorRooms != null) floorRooms.remove(roomClass);

        // Rotate to end of run queue so a different room is preferred next floor
        if (runRooms != null && runRooms.remove(roomClass)) {
            runRooms.add(roomClass);
        }
    }

    /**
     * Adds the room to the defaults for later runs and to the end of the current run queue.
     * floorRooms only picks it up at the next initForFloor.
     */
    public static void register(Class<? extends SpecialRoom> roomClass){
        if (roomClass == null) return;
        if (!DEFAULT_CUSTOM_ROOMS.contains(roomClass)) DEFAULT_CUSTOM_ROOMS.add(roomClass);

        if (runRooms != null && !runRooms.contains(roomClass)) {
            runRooms.add(roomClass);
        }
    }

    public static void storeRoomsInBundle(Bundle bundle){
        // An empty queue is not written. The restore then finds no key and starts a new run queue.
        if (runRooms != null && !runRooms.isEmpty()){
            bundle.put(BUNDLE_KEY, runRooms.toArray(new Class[0]));
        }
    }

    public static void restoreRoomsFromBundle(Bundle bundle){
        runRooms.clear();
        if (bundle.contains(BUNDLE_KEY)){
            Class<?>[] stored = bundle.getClassArray(BUNDLE_KEY);
            for (Class<?> type : stored){
                if (type != null && SpecialRoom.class.isAssignableFrom(type)){
                    @SuppressWarnings("unchecked")
                    Class<? extends SpecialRoom> roomClass = (Class<? extends SpecialRoom>) type;
                    // Only classes still in DEFAULT_CUSTOM_ROOMS are kept, each at most once, so
                    // rooms no longer listed drop out of old saves.
                    if (DEFAULT_CUSTOM_ROOMS.contains(roomClass) && !runRooms.contains(roomClass)){
                        runRooms.add(roomClass);
                    }
                }
            }
        }
        if (runRooms.isEmpty()){
            initForRun();
        }
    }
}
