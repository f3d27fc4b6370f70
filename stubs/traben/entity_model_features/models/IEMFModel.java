// Stand-in for Entity Model Features' IEMFModel: marks models EMF drives.
package traben.entity_model_features.models;

public interface IEMFModel {
    boolean emf$isEMFModel();
}
