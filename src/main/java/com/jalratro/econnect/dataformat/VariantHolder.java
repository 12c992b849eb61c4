package com.jalratro.econnect.dataformat;

/**
 * Holder for a value of generic type.
 * 
 * @param <E>
 *            type
 */
public class VariantHolder<E> implements VariantHoldable {
  /**
   * Public and mutable, so callers read and replace it directly.
   */
  public E value;

  /**
   * Value stays null until assigned.
   */
  public VariantHolder() {
    super();
    value = null;
  }

  public VariantHolder(E e) {
    super();
    value = e;
  }
}
