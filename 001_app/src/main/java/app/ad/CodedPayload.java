/*
 * Pairs an int code with a value of any type T in two public, mutable fields.
 */
package app.ad;

public class CodedPayload<T> {
    public int code;
    public T payload;

    public CodedPayload(int code, T payload) {
        this.code = code;
        this.payload = payload;
    }

}
