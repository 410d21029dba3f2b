package com.belsarel.crewbob.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the public 5-day/3-hour forecast service, since real forecasts cannot be had here.
 * On 127.0.0.1 it answers every forecast request, whatever the position, with the forecast stored
 * in a file, read again for each request. Store the address start() returns as the weather_url
 * setting.
 */
public class ForecastStandIn {

    private final File forecast;
    private HttpServer server;

    // The forecast stored beside this class, relative to the project directory.
    public ForecastStandIn() {
        this(new File("stubs/com/belsarel/crewbob/weather/forecast.json"));
    }

    public ForecastStandIn(File forecast) {
        this.forecast = forecast;
    }

    /**
     * Listens on a free port and returns the base address of the forecast request.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/forecast", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = Files.readAllBytes(forecast.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/forecast";
    }

    public void stop() {
        server.stop(0);
    }
}
