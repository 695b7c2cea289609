/*
 * Mixin accessor that exposes the stat handler's field_15431 stat map, which copyAllStats reads to
 * copy every counter.
 */
package com.solremex.sessionstats.mixin;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.class_3445;
import net.minecraft.class_3469;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3469.class)
public interface StatHandlerAccessor {
    @Accessor("field_15431")
    Object2IntMap<class_3445<?>> getStatMap();
}
