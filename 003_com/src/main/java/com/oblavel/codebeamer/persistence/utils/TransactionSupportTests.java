/*
 * Checks that a checked exception thrown inside a TransactionSupport callback reaches the caller
 * as a different type, and that throwIfCheckedException recovers the original type. For each
 * listed class, the callback builds an instance reflectively and throws it, using that class's
 * String constructor. The caught throwable must not be an instance of the class. Passing it to
 * throwIfCheckedException must then throw one that is, with the same message. transactionSupport
 * must be injected through its setter first.
 */
package com.oblavel.codebeamer.persistence.utils;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.lang.reflect.Constructor;

import org.springframework.transaction.TransactionStatus;

public class TransactionSupportTests extends AbstractCodeBeamerTests {
  private TransactionSupport transactionSupport;

  public void setTransactionSupport(TransactionSupport transactionSupport) {
    this.transactionSupport = transactionSupport;
  }

  final Class[] exceptions = new Class[] {
      AccessRightsException.class,
      DocumentSccException.class,
  };

  public void testThrowCheckedExceptions() {
    for (Class exceptionClass : exceptions) {
      testThrowChecked(exceptionClass);
    }
  }

  private void testThrowChecked(final Class exceptionClass) {
    // The random suffix makes the message unique, so the final equality ties the rethrown
    // exception to this call.
    final String exceptionMessage = "exception-message" + Math.random();
    try {
      transactionSupport.doInTransaction(new TransactionCallback() {
        @Override
        public Object doInTransaction(TransactionStatus transactionStatus) throws Exception {
          // Each class in exceptions needs a public String constructor for this reflective call.
          Constructor constr = exceptionClass.getConstructor(String.class);
          throw (Exception) constr.newInstance(exceptionMessage);
        }
      });

      fail("Must throw an exception, because transaction failed");
    } catch (Throwable th) {
      assertFalse(exceptionClass.isInstance(th));

      try {
        TransactionSupport.throwIfCheckedException(th, exceptionClass);
        fail("Must throw a checked exception");
      } catch (Throwable th2) {
        assertTrue(exceptionClass.isInstance(th2));
        assertEquals(exceptionMessage, th2.getMessage());
      }
    }
  }

}
