/*
 * Builds the side menu's ordered list of entries and hands it to callers as an RxJava Observable.
 * The enum's single INSTANCE holds the list. init fills it using remote-config flags and the
 * stored country and language, and getMenuItems emits the list that init last built, so init must
 * run first.
 */
package com.draratra.mytao.data.api.menu;

import com.draratra.mytao.R;
import com.draratra.mytao.data.api.country.model.TAOLanguageType;
import com.draratra.mytao.data.api.menu.model.MenuModel;
import com.draratra.mytao.data.api.remoteconfig.TaoRemoteConfigManager;
import com.draratra.mytao.data.prefs.AppPrefs;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public enum MenuManager {

    INSTANCE;

    /**
     * Null until init runs; each init call replaces it with a new list rather than clearing the
     * old one.
     */
    List<MenuModel> menuModels;

    /**
     * Adds nine fixed entries and up to three flag-gated ones, so the list holds nine to twelve
     * items in the order of the add calls. Two gated slots follow catalogue and one comes last.
     */
    public void init() {

        menuModels = new ArrayList<>();
        menuModels.add(new MenuModel(R.drawable.menu_home, R.string.menu_home_string, R.color.colorPrimary, android.R.color.white));
        menuModels.add(new MenuModel(R.drawable.menu_catalogue, R.string.menu_our_catalog_string, R.color.colorPrimary, android.R.color.white));

        // Entries before the stores entry pass a coloured third argument with white as the fourth.
        // From stores on, every entry uses the grey pair.
        if (TaoRemoteConfigManager.INSTANCE.getNewLifeEnabledByCountry()) {
            menuModels.add(new MenuModel(R.drawable.menu_newlife_white, R.string.menu_newlife_string, R.color.colorNewLife, android.R.color.white));
        }

        // && short-circuits, so getCurrentLang is reached only once a current country is stored;
        // all three conditions must hold for the entry to appear.
        if (AppPrefs.INSTANCE.getCurrentCountry() != null && AppPrefs.INSTANCE.getCurrentLang().languageType().equals(TAOLanguageType.FRENCH) && TaoRemoteConfigManager.INSTANCE.getHolyOwlyEnabled()) {
            menuModels.add(new MenuModel(R.drawable.menu_holyowly, R.string.menu_holyowly_string, R.color.colorOwlyHoly, android.R.color.white));
        }

        menuModels.add(new MenuModel(R.drawable.menu_stores, R.string.menu_stores_string, R.color.colorGreyMenuBackground, R.color.colorGreyStrong));
        menuModels.add(new MenuModel(R.drawable.menu_scan_product, R.string.menu_scan_product_string, R.color.colorGreyMenuBackground, R.color.colorGreyStrong));
        menuModels.add(new MenuModel(R.drawable.menu_hastag, R.string.menu_original_kids_string, R.color.colorGreyMenuBackground, R.color.colorGreyStrong));
        menuModels.add(new MenuModel(R.drawable.menu_account, R.string.menu_my_account_string, R.color.colorGreyMenuBackground, R.color.colorGreyStrong));
        menuModels.add(new MenuModel(R.drawable.menu_club, R.string.menu_community_string, R.color.colorGreyMenuBackground, R.color.colorGreyStrong));

        menuModels.add(new MenuModel(R.drawable.menu_notification_center, R.string.menu_notification_center_string, R.color.colorGreyMenuBackground, R.color.colorGreyStrong));

        menuModels.add(new MenuModel(R.drawable.menu_settings, R.string.menu_my_settings_string, R.color.colorGreyMenuBackground, R.color.colorGreyStrong));
        if (TaoRemoteConfigManager.INSTANCE.getGiftCardEnabledByCountry()) {
            menuModels.add(new MenuModel(R.drawable.gift_card_icon, R.string.menu_tao_gift_carte_string, R.color.colorGreyMenuBackground, R.color.colorGreyStrong));
        }


    }

    /**
     * Observable.just captures the list reference at call time, so a later init is not seen by an
     * Observable already built. RxJava 2 throws NullPointerException here if init never ran.
     * subscribeOn puts the emission on the io scheduler.
     */
    public Observable<List<MenuModel>> getMenuItems() {
        return Observable.just(menuModels)
                .subscribeOn(Schedulers.io());
    }
}
