package com.braladex.util;

import android.text.TextUtils;

public class PluralUtils {

    /**
     * @param number     целое число, для которого выбирается форма слова
     * @param formsArray массив строк, в котором первый элемент - единственное число,
     *                   второй - для двух-четырёх, третий - для пяти-девяти
     * @return нужная форма слова, пустая строка в случае неверного массива
     */
    public static String pluralize(int number, String[] formsArray) {
        // Any other length, including an empty array, yields "" instead of a form. A null array
        // throws.
        if (formsArray.length != 3) return "";
        return selectPluralForm(number, formsArray[0], formsArray[1], formsArray[2]);
    }

    /**
     * @return если оба параметра пустые, то пустую строку, иначе объединение непустых частей;
     *         примеры: A-null=A, null-B=B, A-B=A+separator+B
     */
    public static String joinNonEmpty(String a, String b, String separator) {
        // Null and "" both count as empty. The separator appears only when both parts are present.
        String s = "";
        if (!TextUtils.isEmpty(a)) s += a;
        if (!TextUtils.isEmpty(b)) {
            if (!TextUtils.isEmpty(s)) s += separator;
            s += b;
        }
        return s;
    }

    /**
     * выбираем нужную форму, в зависимости
     * от переданного кол-ва и массива форм
     *
     * @param count - целое число
     * @param one   - форма для числа 1: 1 день, 1 пара, 1 грн
     * @param few   - форма для числа 2: 2 дня, 2 пары, 2 грн
     * @param many  - форма для числа 5: 5 дней, 5 пар, 5 грн
     * @return нужную форму ("день", "дня", "дней", "пара",...)
     */
    public static String selectPluralForm(int count, String one,
                                          String few, String many) {
        // Only the last two digits matter: 111 gives many, 121 gives one, 122 gives few. Negative
        // counts keep their sign under %, so they always fall to many.
        count = count % 100;

        if (count >= 11 && count <= 19) {
            // оканчивающиеся на 11-19 всегда множественная
            return many;
        }

        switch (count % 10) {
            case 1:
                return one;  // от 1 заканчивающиеся на 1 - единственная
            case 2:
            case 3:
            case 4:
                return few;   // от 2 до 4  и те которые от 22 до 24
            default:
                return many;  // всегда множественная - для 0 и 5-9
        }

    }

}
