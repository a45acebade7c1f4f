/*
 * Folds a result into an input value and returns the combined input.
 */
package unnamed;

public interface Accumulator<TInput, TResult> {

  TInput combine(TInput input, TResult result);
}
