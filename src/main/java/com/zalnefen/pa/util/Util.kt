/*
 * Stateless helpers that format cent amounts and check phone and email input against regular
 * expressions.
 */
package com.zalnefen.pa.util

class Util {
    companion object {

        /**
         * Splits the amount into whole units and a two-digit remainder: 1234 gives "12" and "34",
         * so "12.34"; 5 gives "0.05".
         */
        fun stringFromCent(cents: Int): String {
            val frag = String.format("%02d", cents%100)
            val inte = String.format("%d", cents/100)
            return inte + "." + frag
        }

        fun isPhoneValid(phone: String): Boolean {
            val phoneReg = "^1[34578]\\d{9}|134[012345678]\\d{7}$".toRegex()
            return phoneReg.matches(phone)
        }

        fun isEmailValid(email: String): Boolean {
            val emailReg = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$".toRegex()
            return emailReg.matches(email)
        }
    }

}
