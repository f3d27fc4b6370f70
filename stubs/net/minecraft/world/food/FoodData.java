// Stand-in for Minecraft's FoodData: food level (0-20) and saturation.
package net.minecraft.world.food;

/**
 * Both setters clamp here, food to 0-20 and saturation to 0 up to the food level; Minecraft's
 * setters store the value as given.
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5f;

    public void setFoodLevel(int f) { foodLevel = Math.max(0, Math.min(20, f)); }
    public void setSaturation(float s) { saturation = Math.max(0f, Math.min(s, foodLevel)); }
    public boolean needsFood() { return foodLevel < 20; }
    public void eat(int food, float saturationModifier) {
        setFoodLevel(foodLevel + food);
        setSaturation(saturation + food * saturationModifier * 2f);
    }
}
