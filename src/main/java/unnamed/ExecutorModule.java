/*
 * Supplies an @Singleton Executor that wraps a single-thread executor in a DelegatingExecutor.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

abstract class ExecutorModule {
  @Singleton
  static Executor provideExecutor() {
    return new DelegatingExecutor(Executors.newSingleThreadExecutor());
  }
}
