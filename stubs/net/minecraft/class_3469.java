// Stand-in for Minecraft's stat handler. On a real server Fabric Loader's Mixin makes it implement
// the mod's StatHandlerAccessor; this stand-in implements it plainly, returning field_15431.
package net.minecraft;

import com.solremex.sessionstats.mixin.StatHandlerAccessor;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

public class class_3469 implements StatHandlerAccessor {
    protected final Object2IntMap<class_3445<?>> field_15431 = new Object2IntOpenHashMap<>();

    public void method_15023(class_3222 player, class_3445<?> stat, int value) {
        field_15431.put(stat, value);
    }

    @Override
    public Object2IntMap<class_3445<?>> getStatMap() {
        return field_15431;
    }
}
