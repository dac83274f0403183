# LANmote alternative pointer, for phones where the default pointer shows no cursor
touch.deviceType = touchScreen
touch.orientationAware = 1
device.internal = 0
