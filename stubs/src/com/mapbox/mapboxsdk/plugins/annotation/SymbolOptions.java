// Stand-in for the Mapbox annotation plugin: the values a symbol is created with.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonElement;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions {

    LatLng latLng;
    String iconImage;
    Float iconRotate;
    /**
     * Icon size, text size, halo and offset stay here: Symbol copies only position, icon,
     * rotation, text and data, whereas the plugin applies them all.
     */
    Float iconSize;
    String textField;
    Float textSize;
    String textHaloColor;
    Float textHaloBlur;
    Float textHaloWidth;
    Float[] textOffset;
    JsonElement data;

    public SymbolOptions withLatLng(LatLng latLng) { this.latLng = latLng; return this; }
    public SymbolOptions withIconImage(String iconImage) { this.iconImage = iconImage; return this; }
    public SymbolOptions withIconRotate(Float iconRotate) { this.iconRotate = iconRotate; return this; }
    public SymbolOptions withIconSize(Float iconSize) { this.iconSize = iconSize; return this; }
    public SymbolOptions withTextField(String textField) { this.textField = textField; return this; }
    public SymbolOptions withTextSize(Float textSize) { this.textSize = textSize; return this; }
    public SymbolOptions withTextHaloColor(String textHaloColor) { this.textHaloColor = textHaloColor; return this; }
    public SymbolOptions withTextHaloBlur(Float textHaloBlur) { this.textHaloBlur = textHaloBlur; return this; }
    public SymbolOptions withTextHaloWidth(Float textHaloWidth) { this.textHaloWidth = textHaloWidth; return this; }
    public SymbolOptions withTextOffset(Float[] textOffset) { this.textOffset = textOffset; return this; }
    public SymbolOptions withData(JsonElement data) { this.data = data; return this; }
}
