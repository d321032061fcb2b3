package cz.ralvebex.sunny;

import cz.ralvebex.sunny.services.LanScannerService;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Starts the application context as the program does, with the "test" profile (no scheduled jobs),
 * a fresh SQLite file, the maker's cloud pointed at 127.0.0.1 and the start-up LAN scan replaced by a mock,
 * so that no test reaches beyond this machine. Tests that share this base share one context.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class SunnyContextTest {

    /**
     * Because this mock is declared once here, every subclass gets the same bean set and so reuses
     * one cached context.
     */
    @MockitoBean
    protected LanScannerService lanScannerService;
}
