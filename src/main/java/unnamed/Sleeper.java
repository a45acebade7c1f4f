/*
 * Abstraction over sleeping. SYSTEM delegates to Thread.sleep, so callers can substitute another
 * implementation.
 */
package unnamed;

public interface Sleeper {

  public static final Sleeper SYSTEM = new Sleeper() {

    @Override
    public void sleep(long millis) throws InterruptedException {
      Thread.sleep(millis);
    }
  };

  void sleep(long timeout) throws InterruptedException;
}
