package ru.quarorel.dpsorder;

import org.androidannotations.annotations.EActivity;

/**
 * Brand picker of the new design (SplashActivity opens it when BRAND_OLD_DESIGN is false). This
 * project holds one brand picker, so it is ActivityBrandOldDesign with the same layout.
 */
@EActivity(R.layout.activity_brand_old_design)
public class ActivityBrand extends ActivityBrandOldDesign {
}
