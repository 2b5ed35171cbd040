/*
 * Prints the runtime classes of an empty string, a string array and two boxed integers, then tests
 * each type by comparing Class objects with == against a freshly created value of the same type.
 */
package com.gx;

public class TestTemp {

    public TestTemp() {
        super();
    }

    public static void main(String[] args) {
        String        s   = "";
        String sa [] = { "1", "2" };
        Integer myInt = new Integer(1);
        int        myint = 1;
        
        
        System.out.println("Class of s=["+s.getClass()+"]");
        System.out.println("Class of sa=["+sa.getClass()+"]");
        System.out.println("Class of myInt=["+myInt.getClass()+"]");
        System.out.println("Class of Integer.valueOf(myint)=["+Integer.valueOf(myint).getClass()+"]");
        // Array length is not part of an array's class, so a one-element String array shares the
        // Class object of the two-element one and this prints true.
        System.out.println("sa is StringArray?["+(sa.getClass()==(new String[1]).getClass())+"]");
        System.out.println("s is String?["+(s.getClass()==("".getClass()))+"]");
        System.out.println("myInt is Integer?["+(myInt.getClass()==(new Integer(1)).getClass())+"]");
                
    }
}
