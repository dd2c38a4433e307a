/*
 * Turns the simulation's ARGB buffers into two GPU textures, shown as two images at the level's
 * cell origin. The constructor reads the mask PNG and decodes it into a terrain grid. It then
 * builds the simulation, creates two uniquely keyed cached textures and draws a first frame. After
 * that, the Ground image's update drives everything: at up to 30 Hz, and only while near the main
 * camera, it steps the simulation and calls redraw, which renders both buffers and uploads them.
 * Destroying Ground also removes the front image and both cached textures.
 */
package com.obletra.shatteredpixeldungeon.levels.fantasticlevels.zero;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * 零层森林场景动态水效：把 {@link ZeroForestFxSim} 生成的像素上传为两张贴图，
 * 地表层 {@link #ground} 与前景层 {@link #front}。
 *
 * 模拟完全在 {@link ZeroForestFxSim}（纯 Java）；本类只负责像素格式转换 + GPU 贴图上传。
 * 贴图使用 NEAREST 过滤 + CLAMP wrap，Pixmap 关闭混合（Blending.None），每次全量上传。
 */
public class ZeroForestFx {

    // 水效掩膜图：RGBA 通道编码地貌类型（见 ZeroForestFxSim.decodeMask）。
    public static final String MASK = "fpd/png/zero_forest_water_mask.png";

    /**
     * Chooses the swizzle in upload so the bytes in memory read R, G, B, A on either platform byte
     * order.
     */
    private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    // 每个实例唯一的纹理 key，避免 TextureCache 中互相覆盖
    private static int serial = 0;

    /** 地表水效层（水面/波纹/泡沫），同时驱动模拟。 */
    public final Ground ground;
    /** 前景层（喷雾/落叶/萤火虫）；由调用方加入场景。 */
    public final Image front;

    /**
     * Built once from the mask with a fixed seed of 3, so every instance starts from the same
     * state.
     */
    private final ZeroForestFxSim sim;

    /**
     * Per-instance cache keys; Ground.destroy removes exactly these two entries.
     */
    private final Object gKey, fKey;

    private final SmartTexture gTx, fTx;
    /**
     * Shared by both uploads and sized for the larger layer, front at 368×208; each upload fills
     * only its first px.length entries.
     */
    private final int[] uploadScratch;
    /**
     * Native-order duplicates of the pixmap byte buffers with their own positions, so the int
     * views write straight into the pixmap pixels.
     */
    private final ByteBuffer gView, fView;
    private final IntBuffer gIntBuf, fIntBuf;

    /**
     * Whether each texture has had a full upload; while false, the next upload takes the full
     * bitmap() path.
     */
    private boolean gAllocated = false;
    private boolean fAllocated = false;

    /** originCellX/Y：地图在世界网格单元上的位置。 */
    public ZeroForestFx(int originCellX, int originCellY) {
        // 从掩膜 PNG 读像素，交给 sim 解码为地貌模板
        Pixmap pm = TextureCache.get(MASK).bitmap;
        // Copies the mask as RGBA8888 ints with red in the top byte, the layout decodeMask reads.
        int mw = pm.getWidth(), mh = pm.getHeight();
        int[] rgba = new int[mw * mh];
        for (int y = 0; y < mh; y++) for (int x = 0; x < mw; x++) rgba[x + y * mw] = pm.getPixel(x, y);
        this.sim = new ZeroForestFxSim(ZeroForestFxSim.decodeMask(rgba, mw, mh), 3L);

        int id = serial++;
        gKey = "zero_forest_fx_g" + id;
        fKey = "zero_forest_fx_f" + id;

        gTx = make(gKey, ZeroForestFxSim.GW, ZeroForestFxSim.GH);
        fTx = make(fKey, ZeroForestFxSim.FW, ZeroForestFxSim.FH);

        uploadScratch = new int[Math.max(ZeroForestFxSim.GW * ZeroForestFxSim.GH,
                                         ZeroForestFxSim.FW * ZeroForestFxSim.FH)];
        gView = gTx.bitmap.getPixels().duplicate().order(ByteOrder.nativeOrder());
        gIntBuf = gView.asIntBuffer();
        fView = fTx.bitmap.getPixels().duplicate().order(ByteOrder.nativeOrder());
        fIntBuf = fView.asIntBuffer();

        // Both images share this origin, so front-layer coordinates line up with ground-layer
        // ones; the spray and mist drawn near the fall foot rely on this.
        float ox = originCellX * DungeonTilemap.SIZE;
        float oy = originCellY * DungeonTilemap.SIZE;

        ground = new Ground(gTx);
        ground.x = ox;
        ground.y = oy;

        front = new Image(fTx);
        front.x = ox;
        front.y = oy;

        redraw();   // 模拟在构造时已预跑，直接首帧绘制
    }

    /**
     * CLAMP stops edge texels from sampling the opposite edge; NEAREST keeps single pixels sharp.
     */
    private static SmartTexture make(Object key, int w, int h) {
        SmartTexture tx = TextureCache.create(key, w, h);
        tx.filter(Texture.NEAREST, Texture.NEAREST);
        tx.wrap(Texture.CLAMP, Texture.CLAMP);
        tx.bitmap.setBlending(Pixmap.Blending.None);   // 直接写像素，不在 Pixmap 端混合
        return tx;
    }

    /** 释放：销毁地表层，连带移除前景层与两张纹理。 */
    public void release() {
        ground.destroy();
    }

    private void redraw() {
        sim.render();
        gAllocated = upload(sim.ground, gTx, gView, gIntBuf, ZeroForestFxSim.GW, ZeroForestFxSim.GH, gAllocated);
        fAllocated = upload(sim.front, fTx, fView, fIntBuf, ZeroForestFxSim.FW, ZeroForestFxSim.FH, fAllocated);
    }

    /**
     * 将 ARGB 像素上传 GPU（全量 put；已分配则 glTexSubImage2D 原位更新）。
     * @return 纹理是否已上传（无贴图或无 GL 上下文时为 false）
     */
    private boolean upload(int[] px, SmartTexture tx, ByteBuffer rawView, IntBuffer intBuf,
                           int w, int h, boolean allocated) {
        if (tx == null || tx.bitmap == null) return false;

        // 1. ARGB → 按本机字节序排列，使内存中字节为 RGBA
        int len = px.length;
        int[] dst = uploadScratch;
        // Example: ARGB 0x80112233 becomes 0x80332211 on little-endian, stored as bytes 11 22 33
        // 80. On big-endian, rotating left by 8 gives 0x11223380, stored the same way.
        if (LITTLE_ENDIAN) {
            for (int i = 0; i < len; i++) {
                int c = px[i];
                dst[i] = (c & 0xFF00FF00) | ((c >>> 16) & 0xFF) | ((c & 0xFF) << 16);
            }
        } else {
            for (int i = 0; i < len; i++) {
                int c = px[i];
                dst[i] = (c << 8) | (c >>> 24);
            }
        }
        // The ints land in the pixmap's own memory, so the bitmap() path below sends the same
        // pixels. Resetting rawView lets glTexSubImage2D read from byte 0.
        intBuf.position(0);
        intBuf.put(dst, 0, len);
        rawView.position(0);

        // Without a GL context the pixels still reach the pixmap, but the flag stays false, so the
        // first upload once GL exists goes full.
        if (Gdx.gl == null) return false;

        // 2. 已分配且纹理有效 → 原位子更新；否则通过 bitmap() 重新上传整张图
        if (!allocated || tx.id == -1) {
            // A first upload, or a texture whose id is -1, goes through bitmap(), which sends the
            // whole pixmap.
            tx.bitmap(tx.bitmap);
        } else {
            // Binding makes this texture the GL_TEXTURE_2D target that the sub-image update writes
            // into, reusing its storage.
            tx.bind();
            Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, w, h,
                    tx.bitmap.getGLFormat(), tx.bitmap.getGLType(), rawView);
            return true;
        }
        return true;
    }

    // ============ 地表层：驱动 sim + 上传 ============

    public class Ground extends Image {
        /**
         * An inner class, so it reaches the outer sim, redraw, front and keys. acc holds the
         * seconds since the last step.
         */
        private float acc;
        private boolean released;

        Ground(SmartTexture tx) {
            super(tx);
        }

        @Override
        public void update() {
            super.update();
            acc += Game.elapsed;
            if (acc < 1f / 30f) return;          // 最多 30Hz 推进模拟
            // A stall is capped: with acc at 0.25 s, dt is 0.1 and the rest is dropped. acc resets
            // before the camera check, so off-screen time is never replayed.
            float dt = Math.min(acc, 0.1f);
            acc = 0;
            // 主相机视野外（留 16px 边距）时跳过模拟；无主相机时照常推进
            Camera cam = Camera.main;
            if (cam != null) {
                // The test uses the front size, which exceeds the ground size on both axes, so it
                // covers both layers.
                if (x + ZeroForestFxSim.FW < cam.scroll.x - 16 || x > cam.scroll.x + cam.width + 16
                        || y + ZeroForestFxSim.FH < cam.scroll.y - 16 || y > cam.scroll.y + cam.height + 16)
                    return;
            }
            sim.step(dt);
            redraw();
        }

        @Override
        public void destroy() {
            if (released) return;                // 幂等：destroy 可能被多次调用
            released = true;
            super.destroy();
            if (front != null) front.killAndErase();   // 前景是独立 Image，由本图负责释放
            // release() reaches these removals through ground.destroy().
            TextureCache.remove(gKey);
            TextureCache.remove(fKey);
        }
    }
}
