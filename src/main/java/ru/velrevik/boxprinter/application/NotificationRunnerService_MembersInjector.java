/*
 * Sets the label printer service field on a NotificationRunnerService. It does this either from
 * the stored provider in injectMembers or through the static injectService helper, which the
 * component calls with its own cached value.
 */
package ru.velrevik.boxprinter.application;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.velrevik.boxprinter.domain.LabelPrinterService;

public final class NotificationRunnerService_MembersInjector implements MembersInjector<NotificationRunnerService> {
    private final Provider<LabelPrinterService> serviceProvider;

    public NotificationRunnerService_MembersInjector(Provider<LabelPrinterService> serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public static MembersInjector<NotificationRunnerService> create(Provider<LabelPrinterService> serviceProvider) {
        return new NotificationRunnerService_MembersInjector(serviceProvider);
    }

    @Override
    public void injectMembers(NotificationRunnerService instance) {
        // Makes one get() call per injected instance, at injection time.
        injectService(instance, serviceProvider.get());
    }

    public static void injectService(NotificationRunnerService instance, LabelPrinterService service) {
        instance.service = service;
    }
}
