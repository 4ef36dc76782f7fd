// Stand-in for MysticLib's database manager (the maker's, not served here): MariaDB through Connector/J, and one
// thread for the asynchronous writes, so they run in the order they were queued.
package com.daltenex.lib.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DatabaseManager {
    private final String url;
    private final String user;
    private final String password;
    private final ExecutorService asyncExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "MysticLib-Database");
        thread.setDaemon(true);
        return thread;
    });

    public DatabaseManager(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    public ExecutorService getAsyncExecutor() {
        return asyncExecutor;
    }

    /** Lets the queued writes finish. */
    public void shutdown() {
        asyncExecutor.shutdown();
        try {
            asyncExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
