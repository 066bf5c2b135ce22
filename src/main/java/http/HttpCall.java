package http;

public class HttpCall {
}
