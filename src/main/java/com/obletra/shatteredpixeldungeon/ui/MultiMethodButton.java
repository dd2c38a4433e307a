/*
 * A button that shows the chosen trigger method as an icon centred on a tinted TAG nine-patch or a
 * framed compositetag image, with optional text in the bottom-left and bottom-right corners. The
 * constructor picks the starting method by id and builds every child through
 * initBackgroundAndIcon. updateDisplay copies the current method's icon and texts into those
 * children, and layout places them. Each frame, update checks the texts again. A click opens a
 * WndOptions list when there are several methods, or calls the listener at once when there is one.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.Visual;
import com.watabou.utils.RectF;

import java.util.List;

/**
 * 通用的多方法选择按钮组件
 * <p>
 * 特性概览：
 * <p>
 * - 背景皮肤：默认使用 Chrome.TAG（带颜色染色），或可指定 compositetag 图片中的 frame<br>
 * - 图标：居中显示当前/默认方法的图标<br>
 * - 叠加文本：左边、右边分别显示两段文本（由方法提供）<br>
 * - 触发行为：
 * <ul>
 *   <li>单方法：点击直接触发</li>
 *   <li>多方法：点击弹出选择窗，选中后记录并更新 UI，然后触发一次</li>
 * </ul>
 */
public class MultiMethodButton extends Button {

    /**
     * 触发方法接口
     */
    public interface TriggerMethod {
        /**
         * 方法的 ID
         */
        String methodId();

        /**
         * 方法名称（用于选择窗中展示）
         */
        String triggerName();

        /**
         * 方法图标（用于按钮显示）
         */
        Image getIcon();

        /**
         * 单行叠加文本（可选），默认作为右侧叠加文本
         * 默认：null（不显示）
         */
        default String getOverlayText() { return null; }

        /**
         * 左侧叠加文本（可选）
         */
        default String getLeftOverlayText() { return null; }

        /**
         * 右侧叠加文本（可选）
         */
        default String getRightOverlayText() { return getOverlayText(); }
    }

    /**
     * 选择回调
     */
    public interface OnSelectListener {
        /**
         * Called with the method the player picked in the options window, or with the current
         * method when the list holds only one.
         */
        void onSelect(TriggerMethod method);
    }

    /**
     * Kept by reference and replaced only by updateMethods; the options window reads this field
     * when a choice is made, not when it opens.
     */
    private List<TriggerMethod> methods;
    private TriggerMethod currentMethod;
    private OnSelectListener listener;

    /**
     * 0xFFFFFFFF means no tint was given: the tint code then uses grey 0xFF888888, so pure white
     * can never be used as a tint.
     */
    private int color = 0xFFFFFFFF; // 用于染色 TAG（无 frame 时）
    private RectF bgFrame = null;   // compositetag 图片中的 frame（有 frame 时）

    protected Visual bg;
    protected Image iconImage;
    protected BitmapText leftOverlayText;
    protected BitmapText rightOverlayText;

    /**
     * 创建按钮组件
     *
     * @param methods              可用方法列表
     * @param initialLastMethodId  初始或上次选择的方法 ID（可为 null）
     * @param color                使用 Chrome.TAG 时的染色（RGB）
     * @param listener             选择回调
     */
    public static MultiMethodButton create(List<TriggerMethod> methods, String initialLastMethodId, int color, OnSelectListener listener) {
        // Callers must handle a null result when the list is null or empty.
        if (methods == null || methods.size() < 1) return null;
        return new MultiMethodButton(methods, initialLastMethodId, null, color, listener);
    }

    /**
     * 创建按钮组件（使用 compositetag 图片中的 frame 作为背景）
     */
    public static MultiMethodButton create(List<TriggerMethod> methods, String initialLastMethodId, RectF bgFrame, OnSelectListener listener) {
        if (methods == null || methods.size() < 1) return null;
        // With a frame the background is not tinted, so white here only marks the color as unused.
        return new MultiMethodButton(methods, initialLastMethodId, bgFrame, 0xFFFFFFFF, listener);
    }

    protected MultiMethodButton(List<TriggerMethod> methods, String initialLastMethodId, RectF bgFrame, int color, OnSelectListener listener) {
        super();
        this.methods = methods;
        this.bgFrame = bgFrame;
        this.color = color;
        this.listener = listener;

        // 初始化当前方法
        TriggerMethod initial = null;
        // Ids are compared with equals and the first match wins, so a duplicate id always resolves
        // to the earlier entry.
        if (initialLastMethodId != null) {
            for (TriggerMethod m : methods) {
                if (initialLastMethodId.equals(m.methodId())) { initial = m; break; }
            }
        }
        // Falls back to the first entry, e.g. for ids "a","b" a last id of "b" gives b, while "z"
        // or null gives a.
        if (initial == null && !methods.isEmpty()) initial = methods.get(0);
        this.currentMethod = initial;

        // Runs last because it reads bgFrame, color and currentMethod, which must already be set.
        initBackgroundAndIcon();
    }

    @Override
    protected void createChildren() {
        super.createChildren();
    }

    private void initBackgroundAndIcon() {
        // Removes any earlier children so a repeated call replaces them instead of stacking a
        // second set.
        if (bg != null) remove(bg);
        if (iconImage != null) remove(iconImage);
        if (leftOverlayText != null) remove(leftOverlayText);
        if (rightOverlayText != null) remove(rightOverlayText);

        if (bgFrame != null) {
            Image bgImg = new Image("fpd/png/compositetag.png");
            bgImg.frame(bgFrame);
            bg = bgImg;
        } else {
            NinePatch np = Chrome.get(Chrome.Type.TAG);
            // Alpha is ignored and each channel is scaled to 0..1, e.g. 0xFF3366CC gives r=0.2,
            // g=0.4, b=0.8.
            int c = (color != 0xFFFFFFFF) ? color : 0xFF888888;
            float r = ((c >> 16) & 0xFF) / 255f;
            float g = ((c >> 8) & 0xFF) / 255f;
            float b = (c & 0xFF) / 255f;
            np.hardlight(r, g, b);
            bg = np;
        }
        add(bg);

        // Starts empty; updateDisplay fills it from the current method's icon.
        iconImage = new Image();
        add(iconImage);

        leftOverlayText = new BitmapText(PixelScene.pixelFont);
        add(leftOverlayText);
        rightOverlayText = new BitmapText(PixelScene.pixelFont);
        add(rightOverlayText);

        // Fills the new children at once so the button is never shown blank.
        updateDisplay();
    }

    /**
     * 设置当前方法并刷新显示
     */
    public void setCurrentMethod(TriggerMethod method) {
        this.currentMethod = method;
        updateDisplay();
    }

    public TriggerMethod getCurrentMethod() {
        return currentMethod;
    }

    public List<TriggerMethod> getMethods() {
        return methods;
    }

    public void updateDisplay() {
        // Does nothing before the children exist or when no method is selected, so the earlier
        // display stays.
        if (iconImage == null || currentMethod == null) return;

        Image icon = currentMethod.getIcon();
        if (icon != null) {
            // Copies the icon into the existing child, so the object already added to the button
            // stays in place.
            iconImage.copy(icon);
            iconImage.visible = true;
        } else {
            iconImage.visible = false;
        }

        if (leftOverlayText != null) {
            String lText = currentMethod.getLeftOverlayText();
            // A null or empty string hides the text instead of showing a blank label.
            if (lText != null && !lText.isEmpty()) {
                leftOverlayText.text(lText);
                leftOverlayText.measure();
                leftOverlayText.visible = true;
            } else {
                leftOverlayText.visible = false;
            }
        }
        if (rightOverlayText != null) {
            String rText = currentMethod.getRightOverlayText();
            if (rText != null && !rText.isEmpty()) {
                rightOverlayText.text(rText);
                rightOverlayText.measure();
                rightOverlayText.visible = true;
            } else {
                rightOverlayText.visible = false;
            }
        }

        // Text width has changed, and the right-hand text is placed by its width, so positions are
        // worked out again.
        layout();
    }

    @Override
    protected void layout() {
        super.layout();

        if (bg != null) {
            bg.x = x;
            bg.y = y;
            if (bg instanceof NinePatch) {
                ((NinePatch) bg).size(width, height);
            } else if (bg instanceof Image) {
                Image img = (Image) bg;
                // Stretches the frame to fill the button, e.g. a 20x10 frame on a 40x20 button
                // scales by 2 on each axis.
                img.scale.set(width / img.width, height / img.height);
            }
        }

        if (iconImage != null && iconImage.visible) {
            // Centres the icon, e.g. width 24 and a 16-wide icon give x + 4.
            iconImage.x = x + (width - iconImage.width()) / 2;
            iconImage.y = y + (height - iconImage.height()) / 2;
        }
        if (leftOverlayText != null && leftOverlayText.visible) {
            leftOverlayText.x = x + 1.5f;
            // Both texts rest 1 unit above the bottom edge; this one sits 1.5 units in from the
            // left.
            leftOverlayText.y = y + height - leftOverlayText.baseLine() - 1f;
            PixelScene.align(leftOverlayText);
        }
        if (rightOverlayText != null && rightOverlayText.visible) {
            // Right-aligned, e.g. width 24 and a 7-wide text give x + 15.5, which PixelScene.align
            // then snaps.
            rightOverlayText.x = x + width - rightOverlayText.width() - 1.5f;
            rightOverlayText.y = y + height - rightOverlayText.baseLine() - 1f;
            PixelScene.align(rightOverlayText);
        }
    }

    @Override
    public void update() {
        // The texts are checked again every frame, so a method can return changing values with no
        // call to updateDisplay; the icon is not checked here and changes only through
        // updateDisplay.
        super.update();

        if (currentMethod != null) {
            boolean needLayout = false;
            if (leftOverlayText != null) {
                String lText = currentMethod.getLeftOverlayText();
                if (lText != null && !lText.isEmpty()) {
                    // Text is reset and measured again only when it changes or was hidden, and
                    // layout runs only when something changed.
                    if (!lText.equals(leftOverlayText.text()) || !leftOverlayText.visible) {
                        leftOverlayText.text(lText);
                        leftOverlayText.measure();
                        leftOverlayText.visible = true;
                        needLayout = true;
                    }
                } else if (leftOverlayText.visible) {
                    leftOverlayText.visible = false;
                    needLayout = true;
                }
            }
            if (rightOverlayText != null) {
                String rText = currentMethod.getRightOverlayText();
                if (rText != null && !rText.isEmpty()) {
                    if (!rText.equals(rightOverlayText.text()) || !rightOverlayText.visible) {
                        rightOverlayText.text(rText);
                        rightOverlayText.measure();
                        rightOverlayText.visible = true;
                        needLayout = true;
                    }
                } else if (rightOverlayText.visible) {
                    rightOverlayText.visible = false;
                    needLayout = true;
                }
            }
            // Layout runs at most once per frame and only when a text was changed, shown or
            // hidden.
            if (needLayout) layout();
        }
    }

    @Override
    public void draw() {
        Camera cam = camera();
        // Each child is given the button's own camera before drawing, so all of them draw in the
        // same view as the button.
        if (bg != null && bg.camera != cam) bg.camera = cam;
        if (iconImage != null && iconImage.camera != cam) iconImage.camera = cam;
        if (leftOverlayText != null && leftOverlayText.camera != cam) leftOverlayText.camera = cam;
        if (rightOverlayText != null && rightOverlayText.camera != cam) rightOverlayText.camera = cam;
        super.draw();
    }

    @Override
    protected void onClick() {
        super.onClick();
        // Names are built in list order, so the index the window returns maps straight back to
        // methods.
        if (methods.size() > 1) {
            String[] names = new String[methods.size()];
            for (int i = 0; i < methods.size(); i++) {
                names[i] = methods.get(i).triggerName();
            }
            GameScene.show(new WndOptions(null,
                    Messages.get(MultiMethodButton.class, "choose_title"),
                    Messages.get(MultiMethodButton.class, "choose_prompt"),
                    names) {
                @Override
                protected void onSelect(int index) {
                    // The bounds check covers a list swapped by updateMethods while the window was
                    // open; the choice is then read from the new list.
                    if (index >= 0 && index < methods.size()) {
                        TriggerMethod method = methods.get(index);
                        // The choice is stored and shown before the listener runs, so the listener
                        // sees the updated button.
                        setCurrentMethod(method);
                        if (listener != null) listener.onSelect(method);
                    }
                }
            });
        } else if (methods.size() == 1 && listener != null && currentMethod != null) {
            listener.onSelect(currentMethod);
        }
    }

    @Override
    protected void onPointerDown() {
        super.onPointerDown();
        // Brightens the background while it is pressed.
        if (bg != null) bg.brightness(1.5f);
    }

    @Override
    protected void onPointerUp() {
        super.onPointerUp();
        if (bg != null) {
            // resetColor also clears the tint, so the TAG background gets its colour again in the
            // same way as initBackgroundAndIcon; the two must stay in step.
            bg.resetColor();
            if (bgFrame == null) {
                int c = (color != 0xFFFFFFFF) ? color : 0xFF888888;
                float r = ((c >> 16) & 0xFF) / 255f;
                float g = ((c >> 8) & 0xFF) / 255f;
                float b = (c & 0xFF) / 255f;
                bg.hardlight(r, g, b);
            }
        }
    }

    /**
     * Replaces the list and picks the method by the same id rule as the constructor; a null or
     * empty list is ignored and the old state kept. The background and its tint are not rebuilt.
     */
    public void updateMethods(List<TriggerMethod> newMethods, String lastMethodId) {
        if (newMethods == null || newMethods.isEmpty()) return;
        this.methods = newMethods;
        TriggerMethod match = null;
        if (lastMethodId != null) {
            for (TriggerMethod m : newMethods) {
                if (lastMethodId.equals(m.methodId())) { match = m; break; }
            }
        }
        if (match == null) match = newMethods.get(0);
        setCurrentMethod(match);
    }
}
