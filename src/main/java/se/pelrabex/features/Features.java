package se.pelrabex.features;

import galvovan.ApplicationProperties;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The features of this product variant, from the settings features.publish,
 * features.multipleLocalRepos and features.remoteRepos; each is on unless set to false.
 */
public class Features {

    public HiDpiIcon getProductVariantLogo() {
        return new HiDpiIcon(URLS.createURL("icon:o48/logo.png"));
    }

    public boolean isPublishEnabled() {
        return isOn("features.publish");
    }

    public boolean isMultipleLocalReposEnabled() {
        return isOn("features.multipleLocalRepos");
    }

    public boolean isRemoteReposEnabled() {
        return isOn("features.remoteRepos");
    }

    private static boolean isOn(String key) {
        return !"false".equals(ApplicationProperties.getProperty(key));
    }
}
