/*
 * Assigns a MainActivity's navigation holder and presenter fields. It works either through one
 * injectMembers pass over the stored providers or through the static setters, which the component
 * calls directly with its own values.
 */
package ru.velrevik.boxprinter.application;

import com.github.terrakok.cicerone.NavigatorHolder;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
    private final Provider<NavigatorHolder> navigationHolderProvider;
    private final Provider<MainPresenter> presenterProvider;

    public MainActivity_MembersInjector(
            Provider<NavigatorHolder> navigationHolderProvider, Provider<MainPresenter> presenterProvider) {
        this.navigationHolderProvider = navigationHolderProvider;
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<MainActivity> create(
            Provider<NavigatorHolder> navigationHolderProvider, Provider<MainPresenter> presenterProvider) {
        return new MainActivity_MembersInjector(navigationHolderProvider, presenterProvider);
    }

    @Override
    public void injectMembers(MainActivity instance) {
        // Each provider is asked for its value only when injection runs, not when this injector is
        // built, and the holder is fetched before the presenter.
        injectNavigationHolder(instance, navigationHolderProvider.get());
        injectPresenter(instance, presenterProvider.get());
    }

    public static void injectNavigationHolder(MainActivity instance, NavigatorHolder navigationHolder) {
        // The field is written directly, so it must be visible from this package and not private.
        instance.navigationHolder = navigationHolder;
    }

    public static void injectPresenter(MainActivity instance, MainPresenter presenter) {
        instance.presenter = presenter;
    }
}
