/*
 * Stand-in for the platform's domain model query: a bean of the model type and the ext and custom
 * flags, serialized to JSON by its getters.
 */
package kd.bos.service.metadata.design;

public class DomainModelTypeQueryParam {

    private final String modelType;
    private final boolean ext;
    private boolean custom;

    private DomainModelTypeQueryParam(String modelType, boolean ext) {
        this.modelType = modelType;
        this.ext = ext;
    }

    public static DomainModelTypeQueryParam createQueryParam(String modelType, boolean isExt) {
        return new DomainModelTypeQueryParam(modelType, isExt);
    }

    public String getModelType() {
        return modelType;
    }

    public boolean isExt() {
        return ext;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
