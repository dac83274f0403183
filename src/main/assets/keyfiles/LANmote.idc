# LANmote virtual keyboard
keyboard.layout = LANmote
keyboard.characterMap = LANmote
device.internal = 0
