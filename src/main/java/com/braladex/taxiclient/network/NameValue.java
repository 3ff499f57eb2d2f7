/*
 * Holds one parameter name with a value of any type, stored as passed.
 */
package com.braladex.taxiclient.network;

/*
Класс для хранения пары параметр-значение
 */
public class NameValue {
    public String name;
    public Object value;

    public NameValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
