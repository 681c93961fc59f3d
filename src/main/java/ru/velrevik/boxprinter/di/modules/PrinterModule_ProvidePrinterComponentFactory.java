/*
 * Supplies the PrinterComponent taken from the module: get() runs through provideInstance into
 * proxyProvidePrinterComponent, which calls the module with no inputs and turns a null result into
 * a NullPointerException.
 */
package ru.velrevik.boxprinter.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.velrevik.gprinter.di.PrinterComponent;

public final class PrinterModule_ProvidePrinterComponentFactory implements Factory<PrinterComponent> {
  /**
   * The only state, with no dependency provider, because providePrinterComponent() takes no
   * arguments; nothing is cached between calls.
   */
  private final PrinterModule module;

  public PrinterModule_ProvidePrinterComponentFactory(PrinterModule module) {
    this.module = module;
  }

  @Override
  public PrinterComponent get() {
    return provideInstance(module);
  }

  public static PrinterComponent provideInstance(PrinterModule module) {
    return proxyProvidePrinterComponent(module);
  }

  public static PrinterModule_ProvidePrinterComponentFactory create(PrinterModule module) {
    return new PrinterModule_ProvidePrinterComponentFactory(module);
  }

  public static PrinterComponent proxyProvidePrinterComponent(PrinterModule instance) {
    return Preconditions.checkNotNull(instance.providePrinterComponent(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
