/*
 * A single-method function taking an A and returning an R.
 */
package driven.agent.util;

public interface UnaryFunction<R, A>
  {
  R apply( A argument );
  }
