/*
 * Turns one of three descriptions into a configured FluidSelector. A static factory sets exactly
 * one description; setDimensions and setEmptySetPainter adjust the build, create makes the view,
 * hide may hide it, and build returns it. create and modifyModel both test the descriptions in the
 * order float, color, vignette. Color and vignette rows share one path: a cell painter made once
 * in create, and a row model that updateModel rebuilds from the description's current values.
 * create must run before hide, build or updateModel, which all use the selector it makes.
 */
package com.bravotec.paplib.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.bravotec.gui.AndroidUtils;
import com.bravotec.gui.ColorPainter;
import com.bravotec.gui.FluidSelector;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.Parameters;
import com.bravotec.paplib.ui.PapActivity;

import java.util.ArrayList;

/**
 * Builds the FluidSelector views of the screens from a description of what they offer: a float
 * scale, a set of colors or a set of vignettes (items with a picture and a name). The built
 * selector writes each value the user reaches into the model through its description's
 * modifyModel, with priority 0 for the first change of a gesture and 1 for the changes after it.
 */
public class SelectorBuilder {

    /** Item size used when setDimensions is not called. */
    public static final float DEFAULT_ITEM_WIDTH_IN_DP = 60f;
    public static final float DEFAULT_ITEM_HEIGHT_IN_DP = 60f;

    /**
     * One entry of a vignette selector: the value handed to the filter, its label (null for none)
     * and its picture. interpolate smooths the picture when it is scaled into its cell; cover
     * fills the cell and crops the overflow, otherwise the whole picture fits inside the cell.
     */
    public static class Item {
        public Object value;
        public String name;
        public Bitmap bitmap;
        public boolean interpolate;
        public boolean cover;

        public Item(Object value, String name, Bitmap bitmap) {
            // The shorter constructors leave interpolate false unless given and always set cover
            // true, so the picture is cropped to fill its cell.
            this(value, name, bitmap, false, true);
        }

        public Item(Object value, String name, Bitmap bitmap, boolean interpolate) {
            this(value, name, bitmap, interpolate, true);
        }

        public Item(Object value, String name, Bitmap bitmap, boolean interpolate, boolean cover) {
            this.value = value;
            this.name = name;
            this.bitmap = bitmap;
            this.interpolate = interpolate;
            this.cover = cover;
        }
    }

    /**
     * A scale from min to max laid over size dp. The value text is what the scale shows for a
     * value.
     */
    public static abstract class FloatSelector {
        public float size;
        public float min;
        public float max;
        public String messageType;
        public String name;

        public FloatSelector(float size, float min, float max, String messageType, String name) {
            this.size = size;
            this.min = min;
            this.max = max;
            this.messageType = messageType;
            this.name = name;
        }

        public String getValueText(float value) {
            return FluidSelector.format.format(value);
        }

        public abstract void modifyModel(Model model, float x, int priority);

        public abstract void modifyParameters(Parameters parameters, float x);
    }

    /** A row of colors (Integer or SelectableColor values). */
    public static abstract class SimpleColorSelector {
        public ArrayList<Integer> colorSet;

        public SimpleColorSelector(ArrayList<Integer> colorSet) {
            this.colorSet = colorSet;
        }

        public abstract void modifyModel(Model model, Object o, int priority);

        public abstract void modifyParameters(Parameters parameters, Object o);
    }

    /**
     * A row of values that may change while the selector lives: they are read again on each
     * updateModel, and each one is drawn into its cell by draw.
     */
    public interface DynamicVignetteSelector {
        int getValueCount();

        Object get(int i);

        void draw(Object o, Canvas canvas, float tx, float ty, float width, float height);

        String getName(Object o);

        boolean requiresPro(Object o);

        String getMessageType();

        void modifyModel(Model model, Object o, int priority);

        void modifyParameters(Parameters parameters, Object o);
    }

    /** A fixed list of items; the values offered are the items' values. */
    public static abstract class SimpleVignetteSelector implements DynamicVignetteSelector {
        protected ArrayList<Item> itemSet;
        /**
         * One paint is shared by every cell this selector draws; draw sets its filtering flag
         * again for each item.
         */
        protected Paint paint = new Paint();

        public SimpleVignetteSelector(ArrayList<Item> itemSet) {
            this.itemSet = itemSet;
        }

        protected Item getItem(Object o) {
            for (Item item : itemSet) {
                // Matches by identity or equals, so a null value finds an item whose value is
                // null; with duplicate values the first item wins, and with no match draw paints
                // nothing and getName gives null.
                if (item.value == o || (item.value != null && item.value.equals(o))) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public int getValueCount() {
            return itemSet.size();
        }

        @Override
        public Object get(int i) {
            return itemSet.get(i).value;
        }

        @Override
        public void draw(Object o, Canvas canvas, float tx, float ty, float width, float height) {
            Item item = getItem(o);
            if (item == null || item.bitmap == null) {
                return;
            }
            Bitmap bitmap = item.bitmap;
            float sw = width / bitmap.getWidth();
            float sh = height / bitmap.getHeight();
            // For example, a 60x60 cell and a 120x60 bitmap give sw 0.5 and sh 1. Cover takes 1,
            // so the bitmap is drawn 120x60 with 30 px cut off on each side. Fit takes 0.5, so it
            // is drawn 60x30 with 15 px bands left empty above and below.
            float scale = item.cover ? Math.max(sw, sh) : Math.min(sw, sh);
            float halfWidth = scale * bitmap.getWidth() / 2f;
            float halfHeight = scale * bitmap.getHeight() / 2f;
            // The scaled bitmap is centred on the cell, so with cover the crop is split evenly
            // between both sides.
            float centreX = tx + width / 2f;
            float centreY = ty + height / 2f;

            paint.setFilterBitmap(item.interpolate);
            canvas.save();
            // Clipping sits between save and restore, so a covering picture cannot spill into the
            // next cells, and the clip does not last into later drawing.
            canvas.clipRect(tx, ty, tx + width, ty + height);
            // The source rectangle is always the whole bitmap; cropping is done only by the clip.
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(centreX - halfWidth, centreY - halfHeight, centreX + halfWidth, centreY + halfHeight), paint);
            canvas.restore();
        }

        @Override
        public String getName(Object o) {
            Item item = getItem(o);
            return item == null ? null : item.name;
        }

        @Override
        public boolean requiresPro(Object o) {
            return false;
        }

        @Override
        public String getMessageType() {
            return "ALL";
        }
    }

    /**
     * The other two description fields stay null, and that is what create and modifyModel branch
     * on.
     */
    public static SelectorBuilder newFloatBuilder(FloatSelector floatSelector) {
        SelectorBuilder builder = new SelectorBuilder();
        builder.floatSelector = floatSelector;
        return builder;
    }

    public static SelectorBuilder newColorBuilder(SimpleColorSelector colorSelector) {
        SelectorBuilder builder = new SelectorBuilder();
        builder.colorSelector = colorSelector;
        return builder;
    }

    public static SelectorBuilder newVignetteBuilder(DynamicVignetteSelector vignetteSelector) {
        SelectorBuilder builder = new SelectorBuilder();
        builder.vignetteSelector = vignetteSelector;
        return builder;
    }

    protected FloatSelector floatSelector;
    protected SimpleColorSelector colorSelector;
    protected DynamicVignetteSelector vignetteSelector;

    /**
     * These dp sizes become pixel sizes of the painter only inside create. Calling setDimensions
     * after create changes only the dp sizes that updateModel gives to later row models.
     */
    protected float itemWidthInDp = DEFAULT_ITEM_WIDTH_IN_DP;
    protected float itemHeightInDp = DEFAULT_ITEM_HEIGHT_IN_DP;
    protected FluidSelector.ObjectSetPainter emptySetPainter;

    protected PapActivity activity;
    protected FluidSelector selector;
    protected FluidSelector.ObjectPainter objectPainter;

    /**
     * Instances come only from the factories or from subclasses.
     */
    protected SelectorBuilder() {
    }

    /** Size of each color or vignette cell. */
    public SelectorBuilder setDimensions(float widthInDp, float heightInDp) {
        this.itemWidthInDp = widthInDp;
        this.itemHeightInDp = heightInDp;
        return this;
    }

    /** Painter of the row, which draws what an empty row shows. */
    public SelectorBuilder setEmptySetPainter(FluidSelector.ObjectSetPainter emptySetPainter) {
        this.emptySetPainter = emptySetPainter;
        return this;
    }

    /**
     * Makes the selector view with its model and painter, and has every value the user reaches
     * written to the activity's model.
     */
    public SelectorBuilder create(PapActivity activity) {
        this.activity = activity;
        selector = new FluidSelector(activity);
        selector.setId(AndroidUtils.getUniqueId());

        if (floatSelector != null) {
            selector.setModel(new FluidSelector.ScaleModel(activity, floatSelector.size,
                    floatSelector.min, floatSelector.max, floatSelector.min, floatSelector.max));
            // The scale's left text comes from getValueText, so a FloatSelector subclass changes
            // the label by overriding it.
            selector.setPainter(selector.new ScalePainter(activity) {
                @Override
                public String getLeftText(float value) {
                    return floatSelector.getValueText(value);
                }
            });
        } else {
            // Anything that is not a color row is built as a vignette row; the cell size is
            // converted to pixels once, here.
            if (colorSelector != null) {
                objectPainter = new ColorPainter(selector, AndroidUtils.dpToPixels(activity, itemWidthInDp),
                        AndroidUtils.dpToPixels(activity, itemHeightInDp));
            } else {
                // The painter forwards the name, the pro flag and the drawing of each cell to the
                // description, passing the cell rectangle it was given.
                objectPainter = new FluidSelector.NamedObjectPainter(AndroidUtils.dpToPixels(activity, itemWidthInDp),
                        AndroidUtils.dpToPixels(activity, itemHeightInDp), selector) {
                    @Override
                    public String getName(Object object) {
                        return vignetteSelector.getName(object);
                    }

                    @Override
                    public boolean requiresPro(Object object) {
                        return vignetteSelector.requiresPro(object);
                    }

                    @Override
                    public void paintRepresentation(Object object, Canvas canvas, float xContainer, float yContainer, float widthContainer, float heightContainer) {
                        vignetteSelector.draw(object, canvas, xContainer, yContainer, widthContainer, heightContainer);
                    }
                };
            }
            selector.setPainter(emptySetPainter != null ? emptySetPainter : new FluidSelector.ObjectSetPainter(activity));
            // The row is filled at once; this has to follow the painter's creation, because
            // updateModel hands objectPainter to the row model. Float selectors have no row and
            // skip it.
            updateModel();
        }

        selector.addListener(new FluidSelector.Listener() {
            /** Changes since the last value set, i.e. since the previous gesture ended. */
            int count = 0;

            @Override
            public void onValueChanged(Object object) {
                if (object != null) {
                    // count++ passes the value before the increment: a gesture reaching three
                    // values calls modifyModel with 0, 1 and 2. A null value is skipped and not
                    // counted.
                    modifyModel(object, count++);
                }
            }

            @Override
            public void onValueSet(Object object) {
                // The count is reset so that the next gesture's first change goes out with
                // priority 0.
                count = 0;
            }
        });
        return this;
    }

    /**
     * Branches in the same order as create. Float values arrive as a Number and are converted to
     * float before being passed on.
     */
    protected void modifyModel(Object value, int priority) {
        Model model = activity.getModel();
        if (floatSelector != null) {
            floatSelector.modifyModel(model, ((Number) value).floatValue(), priority);
        } else if (colorSelector != null) {
            colorSelector.modifyModel(model, value, priority);
        } else {
            vignetteSelector.modifyModel(model, value, priority);
        }
    }

    /** Builds the selector hidden; its toggle button shows it. */
    public SelectorBuilder hide() {
        // GONE also frees the space the selector would take in the layout.
        selector.setVisibility(View.GONE);
        return this;
    }

    public FluidSelector build() {
        return selector;
    }

    /**
     * Reads the offered values again (the vignette selector's current values, or the color set)
     * and gives the selector a new row made of them, keeping the current selection where it still
     * exists.
     */
    public void updateModel() {
        Object[] values;
        if (colorSelector != null) {
            // The colors are read again on each call, so colors added to colorSet show after the
            // next updateModel.
            values = colorSelector.colorSet.toArray();
        } else {
            // Values are fetched by index on each call, so a vignette description whose values
            // change shows the new ones here.
            values = new Object[vignetteSelector.getValueCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = vignetteSelector.get(i);
            }
        }
        // The selection is read before the model is replaced, so it can be restored on the new
        // row.
        Object selection = selector.getSelection();
        FluidSelector.ObjectSetModel model = new FluidSelector.ObjectSetModel(activity, objectPainter, itemWidthInDp, itemHeightInDp, values);
        selector.setModel(model);
        // It is restored only if the new row still holds that value; otherwise the position is
        // left as setModel sets it.
        if (selection != null && model.contains(selection)) {
            selector.setCurrentPosition(model.getPositionOfValue(selection));
        }
    }
}
