/*
 * Loads an animation resource by id through AnimationUtils, using the given context to resolve it.
 */
package com.calvovel.memlisten.alertdlg;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

// 读取动画资源；<set> 根节点得到 AnimationSet
public class OptAnimationLoader {
    public static Animation loadAnimation(Context context, int id) {
        return AnimationUtils.loadAnimation(context, id);
    }
}
