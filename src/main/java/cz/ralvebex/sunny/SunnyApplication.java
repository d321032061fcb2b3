package cz.ralvebex.sunny;

import java.io.File;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@SpringBootApplication
@EnableAsync
@ConfigurationPropertiesScan
public class SunnyApplication {

    public static void main(String[] args) {
        // The SQLite file and its backups live in ./data, which SQLite does not create by itself.
        new File("data").mkdirs();
        SpringApplication.run(SunnyApplication.class, args);
    }

    /**
     * Fixed pool of 64 threads, since core equals max. Extra tasks wait in a queue of up to 1000,
     * and a submission made while the queue is full is rejected.
     */
    @Bean("lanScanExecutor")
    public ThreadPoolTaskExecutor lanScanExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(64);
        executor.setMaxPoolSize(64);
        executor.setQueueCapacity(1000);
        executor.setThreadNamePrefix("lanscan-");
        return executor;
    }
}
