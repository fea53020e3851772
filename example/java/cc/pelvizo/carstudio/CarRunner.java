/*
 * Runs ExampleHost under Robolectric with two changes: every test method gets ShadowArchiveSigners
 * as an extra shadow, and the sandbox class loader leaves android.car.VehiclePropertyIds to the
 * outer loader, so its constants keep their final modifiers.
 */
package cc.pelvizo.carstudio;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the example host runs the app. The car API's property ids are loaded outside the
 * sandbox: android.car looks them up by reflection as final constants, and instrumentation drops
 * final. The package manager reads an update archive's signer (ShadowArchiveSigners).
 */
public class CarRunner extends RobolectricTestRunner {
  public CarRunner(Class<?> test) throws InitializationError {
    super(test);
  }

  @Override
  protected Class<?>[] getExtraShadows(FrameworkMethod method) {
    return new Class<?>[] {ShadowArchiveSigners.class};
  }

  /**
   * Starts from the default configuration, so every other instrumentation rule stays in force.
   */
  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquireClass("android.car.VehiclePropertyIds").build();
  }
}
