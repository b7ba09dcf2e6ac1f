package com.google.b.a.b.b.a.a;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Helper around the {@link AccountManager} for accounts of type "com.google".
 */
public final class a_2 {


  /**
   * A null manager throws NullPointerException at construction.
   */
  public a_2( AccountManager accountManager) {
    this.a = (AccountManager) com.google.c.a.a_2.a(accountManager);
  }  

  public a_2(
      Context context) {
    // Uses the AccountManager obtained from the given context.
    this(AccountManager.get(context));
  }

  /**
   * Find an account of type "com.google" using the given user name.
   *
   * @param userName the account name to look for
   * @return the matching account, or null if none matches or the name is null
   */
  public Account a(String userName) {
    // A null name returns null without querying the manager.
    if (userName != null) {
      // The match is exact and case-sensitive, and the first match in the manager's order wins.
      for (Account account : b()) {
        if (userName.equals(account.name)) {
          return account;
        }

      }
    }
    return null;
  }

  /**
   * Manager for getting account details.
   */
  private final AccountManager a;

  /**
   * Return the Account Manager.
   */
  public AccountManager a() {
    return a;
  }

  public void b(String token) {
    // Removes the token from the cache for account type "com.google".
    a.invalidateAuthToken("com.google", token);
  }

  /**
   * Return the accounts of type "com.google".
   */
  public Account[] b(){
    // Queries the manager on every call. The result may be empty.
    return a.getAccountsByType("com.google");
  }

}
