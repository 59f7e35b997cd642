/* Working replacement of the foundation placeables API for this project: one inline tag of a
   translatable content (closing type, native content, type, ids and XLIFF flags). */
package org.brarimex.foundation3.placeables;

public class TypedPlaceable {

    private final PlaceableClosingType closingType;
    private final PlaceableContent content;
    private final PlaceableTypeHolder type;
    private final String id;
    private String referenceId;
    private boolean fake;
    private String equivText;
    private Boolean required;
    boolean isolated;

    public TypedPlaceable(PlaceableClosingType closingType, PlaceableContent content, PlaceableTypeHolder type,
            String id) {
        this.closingType = closingType;
        this.content = content;
        this.type = type;
        this.id = id;
    }

    public PlaceableClosingType getClosingType() {
        return closingType;
    }

    /** The native code; "" when there is none. */
    public String getContentText() {
        return content == null || content.getText() == null ? "" : content.getText();
    }

    public PlaceableTypeHolder getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    public String getEquivText() {
        return equivText;
    }

    public void setEquivText(String equivText) {
        this.equivText = equivText;
    }

    /** null when not set. */
    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    /** True for a placeable whose partner lies outside the content (XLIFF it). */
    public boolean isIsolated() {
        return isolated;
    }
}
