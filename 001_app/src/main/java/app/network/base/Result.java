/*
 * Pairs a status code with a payload. Code 0 means success.
 */
package app.network.base;

public class Result<T> {
    public int code;
    public T data;

    public Result(int code, T data) {
        this.code = code;
        this.data = data;
    }
}
