namespace java com.evvonex.im.service

exception ConfigException {
    1: string message
}

service ConfigService {
    string getConfig(1: string key) throws (1: ConfigException e)
}
