import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    // Singleton instance
    static ResourceLoader instance;

    // Descriptor table: [resourceId][variant], column 5 is the fallback
    // Each descriptor is an int[]: [type, ...params]
    // type: 1=Image, 2=Sound, 3=Animation file, 4=Font from parameters, 5=StringArray
    int[][][] table;

    // Resource paths, indexed by descriptor[1]
    String[] paths;

    // Loaded object for each resource id (index matches table row)
    Object[] loaded;

    // Reference counts per resource id
    private byte[] refCounts; 

    // Incremental loading state
    boolean done;

    private int index;
    private int[] order;

    private int level; // descriptor variant used while loading
    
    public ResourceLoader(int[][][] rawTable, String[] pathTable) {
        table = rawTable;
        paths = pathTable;
        int count = rawTable.length;
        loaded = new Object[count];
        refCounts = new byte[count];
    }

    /*
     * getInstance() — Get the singleton instance.
     */
    public static ResourceLoader getInstance() {
        return instance;
    }

    private void unload(int id, int layerIdx) {
        if (id == -1)
            return;
        int[] res = table[id][layerIdx];
        if (res == null) {
            res = table[id][5];
        }
        switch (res[0]) {
            case 2: // Sound
                SoundManager sm = SoundManager.instance;
                // Every one of the three channels still bound to this id is released, reset to -1
                // and has its player closed.
                for (int i = 0; i < 3; i++) {
                    if (sm.soundIds[i] == id) {
                        sm.releasePlayer(i);
                        sm.soundIds[i] = -1;
                        if (sm.players[i] != null) {
                            sm.players[i].close();
                            sm.players[i] = null;
                        }
                    }
                }
                break;
            default:
                break;
        }
        loaded[id] = null;
    }

    public final void start(int[] loadOrder, int texType) {
        done = false;
        index = 0;
        order = loadOrder;
        level = texType;
    }

    /**
     * Handles one entry of the load order per call. A resource is loaded only while its count is
     * 0, but the count rises every time, so an id listed twice needs two releases. Entries of -1
     * are skipped but still count toward progress.
     */
    public final void step() {
        if (done)
            return;

        int resId = order[index];
        int texType = level;

        if (resId != -1) {
            if (refCounts[resId] == 0) {
                int[] res = table[resId][texType];
                // A null descriptor for the requested variant falls back to column 5.
                if (res == null) {
                    res = table[resId][5];
                }
                int type = res[0];
                Object result = null;
                try {
                    switch (type) {
                        case 1: // Image
                            result = Image.createImage(paths[res[1]]);
                            break;
                        // Sounds store nothing in loaded; the channel is held by SoundManager.
                        case 2: // Sound — create channel for this resource
                            SoundManager.instance.allocateChannel(resId);
                            break;
                        case 3: // Animation (.anu) drawn from an image
                            result = TextRenderer.loadAnimation(paths[res[1]], res[2]);
                            break;
                        case 4: // Font built from parameters
                            TextRenderer renderer = null;
                            // Only sub-type 0 builds a renderer; any other value stores null.
                            switch (res[1]) {
                                case 0:
                                    renderer = new TextRenderer(res[2], res[3], res[4], res[5], res[6]);
                                    break;
                                default:
                                    break;
                            }
                            result = renderer;
                            break;
                        case 5: // StringArray — read from UTF-8 text resource
                            // The array size comes from res[2], and each line read contributes the
                            // text after its '='.
                            String[] strings = new String[res[2]];
                            InputStreamReader reader = new InputStreamReader(
                                    getClass().getResourceAsStream(paths[res[1]]), "UTF-8");
                            String line = null;
                            int count = 0;
                            while ((line = Utilities.readLine(reader)) != null) {
                                strings[count++] = Utilities.valueAfterEquals(line);
                            }
                            reader.close();
                            result = strings;
                            break;
                        default:
                            break;
                    }
                } catch (Exception ignored) {
                }
                // Any exception during loading is swallowed and leaves this entry null, while the
                // count below still rises.
                loaded[resId] = result;
            }
            refCounts[resId]++;
        }

        index++;
        done = index >= order.length;
    }

    /*
     * isDone() - Check if async loading is complete.
     */
    public final boolean isDone() {
        return done;
    }

    /* getProgress() - Loading progress as percentage (0-100). */
    public final int getProgress() {
        // Integer percentage, e.g. 3 of 12 entries gives 25. Needs start() with a non-empty order
        // first.
        return (index * 100) / order.length;
    }

    /*
     * release(int[] ids, int texType) - Release reference counts. Unloads any
     * resource whose count reaches 0.
     */
    public final void release(int[] ids, int texType) {
        for (int i = 0; i < ids.length; i++) {
            int resId = ids[i];
            if (resId != -1) {
                refCounts[resId]--;
                // Clamped so that extra releases never drive the count below zero.
                if (refCounts[resId] < 0) {
                    refCounts[resId] = 0;
                }
                // Unload reads the descriptor type for this variant, so pass the variant the
                // resource was loaded with.
                if (refCounts[resId] == 0) {
                    unload(resId, texType);
                }
            }
        }
        System.gc();
    }

    /* unloadAll() - Unload every loaded resource for all variants. */
    public final void unloadAll() {
        for (int resId = 0; resId < table.length; resId++) {
            // Visits every column except the last, the fallback column, which unload reaches
            // through its own null fallback.
            for (int texType = 0; texType < table[resId].length - 1; texType++) {
                unload(resId, texType);
            }
            refCounts[resId] = 0;
        }
        System.gc();
    }

    // =========================================================================
    // Accessors — typed getters that return loaded resources by ID
    // =========================================================================

    /*
     * getFont(int id) - Get a TextRenderer by resource ID. Returns null for
     * invalid IDs.
     */
    public final TextRenderer getFont(int id) {
        // Returns null for -1 and for ids not loaded. A resource of another type throws
        // ClassCastException.
        if (id == -1)
            return null;
        return (TextRenderer) loaded[id];
    }

    /* getImage(int id) - Get a raw image by resource ID. */
    public final Image getImage(int id) {
        if (id == -1)
            return null;
        return (Image) loaded[id];
    }

    /* getFrameSet(int id) - Get animation frame data by resource ID. */
    public final AnimationData getFrameSet(int id) {
        if (id == -1)
            return null;
        return (AnimationData) loaded[id];
    }
}
