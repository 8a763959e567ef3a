/*
 * Declares four static dump methods whose bodies are empty, so calls do nothing.
 */
package com.evvevan.messenger.util;

public class Dump {

  public static void dumpConversation() {
  }

  public static void dumpChats() {
  }

  public static void dumpAll() {
  }

  public static void dumpContacts() {
  }
}
