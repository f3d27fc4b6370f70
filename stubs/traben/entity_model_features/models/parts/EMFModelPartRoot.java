// Stand-in for Entity Model Features' EMFModelPartRoot: the root part of an EMF model with its vanilla parts by name.
package traben.entity_model_features.models.parts;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;

public class EMFModelPartRoot extends ModelPart {
    public boolean isMainModel = true;
    private final Map<String, ModelPart> vanillaParts;
    public EMFModelPartRoot(Map<String, ModelPart> children) { super(List.of(), children); vanillaParts = children; }
    public Map<String, ModelPart> getAllVanillaPartsByNameEMF() { return vanillaParts; }
}
