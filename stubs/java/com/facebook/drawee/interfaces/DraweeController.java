// Stand-in for com.facebook.drawee.interfaces.DraweeController: loads an image into a hierarchy.
package com.facebook.drawee.interfaces;

import com.facebook.drawee.generic.GenericDraweeHierarchy;

public interface DraweeController {
    void setHierarchy(GenericDraweeHierarchy hierarchy);
}
