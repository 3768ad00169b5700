package com.vmware.sps.pbm.impl;

import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.capability.types.TimeSpan;

import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Interactive helper that builds capability property values from console input;
 */
public class PropertyValueFactory {

    /**
     * Static, so every instance shares the scanner last passed to a constructor; the enums below
     * read from it.
     */
    private static Scanner _reader;

    /**
     * Constructor
     * 
     * @param scanner
     */
    public PropertyValueFactory(Scanner scanner) {
        _reader = scanner;
    }

    /*
     * Function: construct the datatype according to the generic type and
     * datatype Param : genericTypeId and datatypeId are read from command
     * Return: return the datatype
     */
    public Object getPropertyValue(int genericTypeId, int datatypeId) {
        GenericDatatype gdt = GenericDatatype.getGenericDatatype(genericTypeId);
        Datatype dt = Datatype.getDatatype(datatypeId);
        return gdt.generatePropertyValue(dt);
    }

    /*
     * Test: This method is to used to test the functions of this class
     */
    public static void main(String[] args) {
        java.util.Scanner scanner = new Scanner(System.in);
        PropertyValueFactory pvf = new PropertyValueFactory(scanner);
        Object value;
        // test range type
        System.out.println("construct one Range object with double type...");
        value = pvf.getPropertyValue(1, 4);
        System.out.println("the result is " + value);

        System.out.println("construct one Range object with string type...");
        value = pvf.getPropertyValue(1, 2);
        System.out.println("the result is " + value);

        System.out.println("construct one Range object with tiemspan type...");
        value = pvf.getPropertyValue(1, 6);
        System.out.println("the result is " + value);

        // test Set type

        System.out.println("construct one Set object with Boolean type...");
        value = pvf.getPropertyValue(2, 3);
        System.out.println("the result is: " + value);

        System.out.println("construct one Set object with Timespan type...");
        value = pvf.getPropertyValue(2, 6);
        System.out.println("the result is: " + value);

        // test other type
        System.out.println("construct one object with Primitive type...");
        value = pvf.getPropertyValue(3, 4);
        System.out.println("the result is: " + value);
    }

    /*
     * Datatype: this enum includes all the primitive datatype
     */
    private static enum Datatype {
        /*
         * implement of LONG type
         * 
         * @return value in Object
         */
        LONG() {
            Object generatePropertyValue() {
                // A token that does not parse as the expected type makes Scanner throw
                // InputMismatchException; nothing here catches it.
                return _reader.nextLong();
            }
        },
        /*
         * implement of STRING type
         * 
         * @return value in Object
         */
        STRING() {
            Object generatePropertyValue() {
                return _reader.next();
            }
        },

        /*
         * implement of BOOLEAN type
         * 
         * @return value in Object
         */
        BOOLEAN() {
            Object generatePropertyValue() {
                return _reader.nextBoolean();
            }
        },
        /*
         * implement of DOUBLE type
         * 
         * @return value in Object
         */
        DOUBLE() {
            Object generatePropertyValue() {
                return _reader.nextDouble();
            }
        },
        /*
         * implement of DATETIME
         * 
         * @return value in Object
         */
        DATETIME() {
            Object generatePropertyValue() {
                // Datetime is read as one raw string token with no parsing or validation.
                return _reader.next();
            }
        },

        /*
         * implement of TIMESPAN type
         * 
         * @return value in Object
         */
        TIMESPAN() {
            Object generatePropertyValue() {
                // Reads two tokens: an integer then a unit word, e.g. "30 minutes".
                return new TimeSpan(_reader.nextInt(), _reader.next());
            }
        };

        /*
         * return a datatype corresponding to the typeId
         * 
         * @return one datatype
         * 
         * @param typeId is read by executing application
         */
        static Datatype getDatatype(int typeId) {
            Datatype datatype;
            switch (typeId) {
            case 1:
                datatype = LONG;
                break;
            case 2:
                datatype = STRING;
                break;
            case 3:
                datatype = BOOLEAN;
                break;
            case 4:
                datatype = DOUBLE;
                break;
            case 5:
                datatype = DATETIME;
                break;
            case 6:
                datatype = TIMESPAN;
                break;
            // Unknown ids fall back to string rather than failing.
            default:
                datatype = STRING;
            }
            return datatype;
        }

        abstract Object generatePropertyValue();
    }

    /*
     * GenericDatatype: this enum includes all the generic type. Note: there
     * exists RANGE and SET which are quite different from the other types
     */
    private static enum GenericDatatype {
        /*
         * implement range type
         * 
         * @return range typed value
         * 
         * @param dt: primitive datatype of elements of this range type.
         */
        RANGE() {
            Object generatePropertyValue(Datatype dt) {
                Object min, max;
                System.out
                        .println("Please input RANGE value with format: \"minimum-value maximum-value\"");
                // Minimum is read before maximum, and no ordering between them is checked.
                min = dt.generatePropertyValue();
                max = dt.generatePropertyValue();
                return new Range(min, max);
            }
        },
        /*
         * implement set type
         * 
         * @return set typed value
         * 
         * @param dt: primitive datatype of elements of this set type.
         */
        SET() {
            Object generatePropertyValue(Datatype dt) {
                System.out
                        .println("Please input SET value with format: \"value1 value2 value3 ... -END-\", -END- shows the end of input");
                System.out.println("An example for long type: 12 343 423 -END-");
                // A HashSet drops duplicates, so "1 2 2 -END-" yields two elements in no fixed
                // order.
                Set<Object> values = new HashSet<Object>();
                while (true) {
                    // The end marker is checked before each element, so "-END-" alone yields an
                    // empty set; with no marker and end of input, the loop ends with
                    // NoSuchElementException.
                    if (_reader.hasNext(Pattern.compile("-END-|-end-"))) {
                        // consume the end marker
                        _reader.next();
                        break;
                    }
                    values.add(dt.generatePropertyValue());
                }

                return new DiscreteSet(values.toArray(new Object[values.size()]));
            }
        },
        /*
         * implement primitive type
         * 
         * @return single primitive value
         * 
         * @param dt: primitive datatype of the value.
         */
        PRIMITIVETYPE() {
            Object generatePropertyValue(Datatype dt) {
                System.out.println("Please input datatype value: ");
                return dt.generatePropertyValue();
            }
        };

        /*
         * return the <code>GenericDatatype</code> corresponding to the genericId
         * 
         * @return one generic datatype
         * 
         * @param genericId is read by executing application
         */
        static GenericDatatype getGenericDatatype(int genericId) {
            GenericDatatype gdt;
            switch (genericId) {
            case 1:
                gdt = RANGE;
                break;
            case 2:
                gdt = SET;
                break;
            // Unknown ids fall back to a single primitive value.
            default:
                gdt = PRIMITIVETYPE;
            }
            return gdt;
        }

        /*
         * the method implement by its child: Three kinds: RANGE, SET,
         * PRIMITIVETYPE
         */
        abstract Object generatePropertyValue(Datatype dt);

    }
}
